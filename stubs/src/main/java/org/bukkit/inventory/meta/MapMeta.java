// Stand-in for the Bukkit API (org.bukkit.inventory.meta.MapMeta): a filled map's view.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public class MapMeta extends ItemMeta {
    private MapView mapView;

    public boolean hasMapView() {
        return mapView != null;
    }

    public MapView getMapView() {
        return mapView;
    }

    public void setMapView(MapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && ((MapMeta) other).mapView == mapView;
    }
}
