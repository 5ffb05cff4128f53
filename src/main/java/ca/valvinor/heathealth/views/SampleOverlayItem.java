package ca.valvinor.heathealth.views;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * A very simple OverlayItem class with a custom marker and hotspot.
 */
public class SampleOverlayItem extends OverlayItem {

	/**
	 * create a simple OverlayItem
	 * 
	 * @param aUid
	 *            a unique identifier for this item
	 * @param aTitle
	 *            title of this item
	 * @param aDescription
	 *            description of this item
	 * @param aGeoPoint
	 *            geographical position of this item
	 * @param aMarker
	 *            Drawable to display for this item in normal state
	 * @param aHotspotPlace
	 *            where the origin of the Drawable should be set relative to the
	 *            center of it
	 */
	public SampleOverlayItem(final String aUid, final String aTitle,
			final String aDescription, final GeoPoint aGeoPoint,
			final Drawable aMarker, final HotspotPlace aHotspotPlace) {
		// The marker and hotspot are applied after the base item is built.
		super(aUid, aTitle, aDescription, aGeoPoint);
		this.setMarker(aMarker);
		// The hotspot fixes which point of the marker sits on aGeoPoint. For example,
		// BOTTOM_CENTER puts the bottom middle of the drawable on the location.
		this.setMarkerHotspot(aHotspotPlace);
	}

	/** Draws nothing. */
	public void draw(Canvas pCanvas) {

	}
}
