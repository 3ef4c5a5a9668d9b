/*
 * Builds the street page address from the double extras "lon" and "lat", sent as lng and lat; a
 * missing extra becomes 0.0.
 */
package net.velrinix.scenemapfree;

// 街景页面，位置来自 extras "lat"、"lon"
public class StreetActivity extends CommonWebView {

    @Override
    protected String getPageName() {
        return "街景";
    }

    @Override
    protected String getPageUrl() {
        return AppConfig.STREET_PAGE_URL + "?lng=" + getIntent().getDoubleExtra("lon", 0)
                + "&lat=" + getIntent().getDoubleExtra("lat", 0);
    }
}
