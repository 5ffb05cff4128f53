/*
 * Stand-in for OSMBonusPack's Marker (an add-on library for osmdroid, not served by any registry):
 * an osmdroid overlay that draws a plain filled circle at its position.
 */
package org.osmdroid.bonuspack.overlays;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class Marker extends Overlay {

    // Anchor fractions of the marker's width (u) and height (v).
    public static final float ANCHOR_CENTER = 0.5f;
    public static final float ANCHOR_LEFT = 0.0f;
    public static final float ANCHOR_TOP = 0.0f;
    public static final float ANCHOR_RIGHT = 1.0f;
    public static final float ANCHOR_BOTTOM = 1.0f;

    // In dp; mScale turns it into pixels.
    private static final float RADIUS_DP = 8.0f;

    private final Paint _fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Point _point = new Point();

    private String _title;
    private String _snippet;
    private GeoPoint _position;
    private float _anchorU = ANCHOR_CENTER;
    private float _anchorV = ANCHOR_CENTER;
    // Kept for an info window, which the stand-in does not show.
    private float _infoWindowAnchorU = ANCHOR_CENTER;
    private float _infoWindowAnchorV = ANCHOR_TOP;

    public Marker(MapView mapView) {
        super(mapView.getContext());
        _fillPaint.setStyle(Paint.Style.FILL);
        _fillPaint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
        _outlinePaint.setStyle(Paint.Style.STROKE);
        _outlinePaint.setStrokeWidth(2 * mScale);
        _outlinePaint.setColor(Color.WHITE);
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public String getSnippet() {
        return _snippet;
    }

    public void setSnippet(String snippet) {
        _snippet = snippet;
    }

    public GeoPoint getPosition() {
        return _position;
    }

    public void setPosition(GeoPoint position) {
        _position = position;
    }

    /**
     * Which point of the marker sits on its position, as fractions of its width and height.
     */
    public void setAnchor(float anchorU, float anchorV) {
        _anchorU = anchorU;
        _anchorV = anchorV;
    }

    /**
     * Where an info window would point, as fractions of the marker's width and height.
     */
    public void setInfoWindowAnchor(float anchorU, float anchorV) {
        _infoWindowAnchorU = anchorU;
        _infoWindowAnchorV = anchorV;
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || _position == null) {
            return;
        }
        mapView.getProjection().toPixels(_position, _point);
        float radius = RADIUS_DP * mScale;
        // The circle's bounding box is placed so that its anchor point lies on the position.
        float centerX = _point.x + (0.5f - _anchorU) * 2 * radius;
        float centerY = _point.y + (0.5f - _anchorV) * 2 * radius;
        canvas.drawCircle(centerX, centerY, radius, _fillPaint);
        canvas.drawCircle(centerX, centerY, radius, _outlinePaint);
    }
}
