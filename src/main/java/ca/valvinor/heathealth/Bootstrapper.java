/*
 * Builds one instance of each app service at startup and registers each one with ServiceLocator,
 * so later code looks up shared instances instead of creating its own. LocationService is built
 * first because CommonService takes it in its constructor. All services are constructed before any
 * registration starts. If one constructor throws, none of them is registered.
 */
package ca.valvinor.heathealth;

import android.content.Context;

import ca.valvinor.heathealth.services.AirQualityService;
import ca.valvinor.heathealth.services.CommonService;
import ca.valvinor.heathealth.services.DebugService;
import ca.valvinor.heathealth.services.GeoService;
import ca.valvinor.heathealth.services.HeatAlertService;
import ca.valvinor.heathealth.services.LocationService;
import ca.valvinor.heathealth.services.ServiceLocator;
import ca.valvinor.heathealth.services.TipService;
import ca.valvinor.heathealth.services.WeatherService;

public class Bootstrapper {

    /**
     * Expects the application Context, which App.onCreate passes, and hands it to the services
     * whose constructors take a Context.
     */
    public static void initialize(Context appContext){

        WLog.i(Constants.LogTag, "Bootstrapping... (Bootstrapper::initialize)");

        LocationService     locationService     = new LocationService(appContext);
        CommonService       commonService       = new CommonService(locationService);
        WeatherService      weatherService      = new WeatherService();
        AirQualityService   airQualityService   = new AirQualityService();
        HeatAlertService    heatAlertService    = new HeatAlertService(appContext);
        TipService          tipService          = new TipService();
        GeoService          geoService          = new GeoService();
        DebugService        debugService        = new DebugService(appContext);


        // Register
        ServiceLocator.registerLocationService(locationService);
        ServiceLocator.registerCommonService(commonService);

        ServiceLocator.registerWeatherService(weatherService);
        ServiceLocator.registerAirQualityService(airQualityService);
        ServiceLocator.registerHeatAlertService(heatAlertService);
        ServiceLocator.registerTipService(tipService);
        ServiceLocator.registerGeoService(geoService);

        ServiceLocator.registerDebugService(debugService);


        WLog.i(Constants.LogTag, "Bootstrapping finished (Bootstrapper::initialize)");
    }
}
