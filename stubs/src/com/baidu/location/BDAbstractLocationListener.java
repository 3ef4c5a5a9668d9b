// Stand-in for Baidu's location SDK (not served here): receives the locations of a LocationClient.
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
