/*
 * Holds the app server's base address and the fixed page addresses built from it, which the web
 * screens load and whose base the API client also uses.
 */
package net.velrinix.scenemapfree;

public class AppConfig {

    // APP的服务器（本机：stubs/AppServer.java）
    public static final String SERVER_URL = "http://localhost:8866/";

    public static final String HOME_PAGE_URL = SERVER_URL + "home.html";

    public static final String SEARCH_PAGE_URL = SERVER_URL + "search.html";

    public static final String CITY_PAGE_URL = SERVER_URL + "city.html";

    public static final String MAP_PAGE_URL = SERVER_URL + "map.html";

    public static final String STREET_PAGE_URL = SERVER_URL + "street.html";

    public static final String PAY_PAGE_URL = SERVER_URL + "pay.html";
}
