package com.amazon.geo.mapsv2.support;

public final class R {

    public static final class attr {

        public static final int amzn_cameraBearing = 0x7f010008;
        public static final int amzn_cameraTargetLat = 0x7f010009;
        public static final int amzn_cameraTargetLng = 0x7f01000a;
        public static final int amzn_cameraTilt = 0x7f01000b;
        public static final int amzn_cameraZoom = 0x7f01000c;
        public static final int amzn_liteMode = 0x7f01000d;
        public static final int amzn_mapType = 0x7f010007;
        public static final int amzn_uiCompass = 0x7f01000e;
        public static final int amzn_uiMapToolbar = 0x7f010016;
        public static final int amzn_uiRotateGestures = 0x7f01000f;
        public static final int amzn_uiScrollGestures = 0x7f010010;
        public static final int amzn_uiTiltGestures = 0x7f010011;
        public static final int amzn_uiZoomControls = 0x7f010012;
        public static final int amzn_uiZoomGestures = 0x7f010013;
        public static final int amzn_useViewLifecycle = 0x7f010014;
        public static final int amzn_zOrderOnTop = 0x7f010015;
    }

    public static final class bool {

        public static final int amazon_maps_class_replacer = 0x7f080000;
    }

    public static final class id {

        public static final int amzn_hybrid = 0x7f0e0000;
        public static final int amzn_none = 0x7f0e0001;
        public static final int amzn_normal = 0x7f0e0002;
        public static final int amzn_satellite = 0x7f0e0003;
        public static final int amzn_terrain = 0x7f0e0004;
    }

    public static final class integer {

        public static final int amazon_maps_client_lib_version = 0x7f0b0000;

        public static final int amazon_maps_services_version = 0x7f0b0001;
    }

    public static final class string {

        public static final int amazon_maps_api_build = 0x7f06000b;

        public static final int amazon_maps_service_missing_manual_message = 0x7f06000c;

        public static final int amazon_maps_service_missing_message = 0x7f06000d;

        public static final int amazon_maps_service_missing_title = 0x7f06000e;

        public static final int amazon_maps_service_update_manual_message = 0x7f06000f;

        public static final int amazon_maps_service_update_message = 0x7f060010;

        public static final int amazon_maps_service_update_title = 0x7f060011;

        public static final int amazon_maps_unhandled_title = 0x7f060012;

        public static final int amazon_maps_update = 0x7f060013;
    }

    public static final class styleable {

        public static final int AmznMapAttrs_amzn_cameraBearing = 0x00000001;
        public static final int AmznMapAttrs_amzn_cameraTargetLat = 0x00000002;
        public static final int AmznMapAttrs_amzn_cameraTargetLng = 0x00000003;
        public static final int AmznMapAttrs_amzn_cameraTilt = 0x00000004;
        public static final int AmznMapAttrs_amzn_cameraZoom = 0x00000005;
        public static final int AmznMapAttrs_amzn_liteMode = 0x00000006;
        public static final int AmznMapAttrs_amzn_mapType = 0x00000000;
        public static final int AmznMapAttrs_amzn_uiCompass = 0x00000007;
        public static final int AmznMapAttrs_amzn_uiMapToolbar = 0x0000000f;
        public static final int AmznMapAttrs_amzn_uiRotateGestures = 0x00000008;
        public static final int AmznMapAttrs_amzn_uiScrollGestures = 0x00000009;
        public static final int AmznMapAttrs_amzn_uiTiltGestures = 0x0000000a;
        public static final int AmznMapAttrs_amzn_uiZoomControls = 0x0000000b;
        public static final int AmznMapAttrs_amzn_uiZoomGestures = 0x0000000c;
        public static final int AmznMapAttrs_amzn_useViewLifecycle = 0x0000000d;
        public static final int AmznMapAttrs_amzn_zOrderOnTop = 0x0000000e;
        public static final int[] AmznMapAttrs = { R.attr.amzn_mapType, R.attr.amzn_cameraBearing, R.attr.amzn_cameraTargetLat, R.attr.amzn_cameraTargetLng, R.attr.amzn_cameraTilt, R.attr.amzn_cameraZoom, R.attr.amzn_liteMode, R.attr.amzn_uiCompass, R.attr.amzn_uiRotateGestures, R.attr.amzn_uiScrollGestures,
                        R.attr.amzn_uiTiltGestures, R.attr.amzn_uiZoomControls, R.attr.amzn_uiZoomGestures, R.attr.amzn_useViewLifecycle, R.attr.amzn_zOrderOnTop, R.attr.amzn_uiMapToolbar };
    }
}
