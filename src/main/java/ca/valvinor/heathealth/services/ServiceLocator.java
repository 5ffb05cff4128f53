/*
 * Holds application-wide services in static state so that any code can look them up by type. Each
 * typed register method stores an instance in one map keyed by the instance's runtime class, and
 * the matching resolve method reads it back by the declared class. Registration must therefore
 * happen before the first resolve, and each class can be registered once. The top-level navigator
 * is kept in its own field with looser rules: it can be replaced, and resolving it before
 * registration returns null.
 */
package ca.valvinor.heathealth.services;

import ca.valvinor.heathealth.activity.TopLevelNavigator;
import ca.valvinor.heathealth.infrastructure.Preconditions;

import java.util.HashMap;
import java.util.Map;

public class ServiceLocator
{
	// ====================================================================================================
	// Fields
	// ====================================================================================================

	private static TopLevelNavigator _TopLevelNavigator;

	/**
	 * Keys are the exact runtime classes of the registered objects. This class never removes an
	 * entry, so each one lasts as long as the class stays loaded.
	 */
	private static final Map<Class, Object> _Services = new HashMap<Class, Object>();

	// ====================================================================================================
	// Methods
	// ====================================================================================================

	// RegisterTopLevelNavigator
	//----------------------------------------------------------------------------------------------------
	public static void registerTopLevelNavigator(TopLevelNavigator topLevelNavigator)
	{
		Preconditions.shouldNotBeNull(topLevelNavigator, "topLevelNavigator");
		// Unlike the map-backed services, a second call simply replaces the earlier navigator.
		_TopLevelNavigator = topLevelNavigator;
	}

	// ResolveTopLevelNavigator
	//----------------------------------------------------------------------------------------------------
	public static TopLevelNavigator resolveTopLevelNavigator()
	{
		// Returns null until registerTopLevelNavigator has been called; no check is made here.
		return _TopLevelNavigator;
	}

	// RegisterLocationService
	//----------------------------------------------------------------------------------------------------
	public static void registerLocationService(LocationService locationService)
	{
		// All typed register methods delegate to registerSingletonService, so a second
		// registration of the same class throws IllegalStateException.
		registerSingletonService(locationService);
	}

	// ResolveLocationService
	//----------------------------------------------------------------------------------------------------
	public static LocationService resolveLocationService()
	{
		// All typed resolve methods pass the declared class; resolving a service that was never
		// registered throws IllegalStateException rather than returning null.
		return resolveSingletonService(LocationService.class);
	}

	// RegisterCommonService
	//----------------------------------------------------------------------------------------------------
	public static void registerCommonService(CommonService commonService)
	{
		registerSingletonService(commonService);
	}

	// ResolveCommonService
	//----------------------------------------------------------------------------------------------------
	public static CommonService resolveCommonService()
	{
		return resolveSingletonService(CommonService.class);
	}

	// RegisterWeatherService
	//----------------------------------------------------------------------------------------------------
	public static void registerWeatherService(WeatherService weatherService)
	{
		registerSingletonService(weatherService);
	}

	// ResolveWeatherService
	//----------------------------------------------------------------------------------------------------
	public static WeatherService resolveWeatherService()
	{
		return resolveSingletonService(WeatherService.class);
	}

	// RegisterAirQualityService
	//----------------------------------------------------------------------------------------------------
	public static void registerAirQualityService(AirQualityService airQualityService)
	{
		registerSingletonService(airQualityService);
	}

	// ResolveAirQualityService
	//----------------------------------------------------------------------------------------------------
	public static AirQualityService resolveAirQualityService()
	{
		return resolveSingletonService(AirQualityService.class);
	}

	// RegisterHeatAlertService
	//----------------------------------------------------------------------------------------------------
	public static void registerHeatAlertService(HeatAlertService heatAlertService)
	{
		registerSingletonService(heatAlertService);
	}

	// ResolveHeatAlertService
	//----------------------------------------------------------------------------------------------------
	public static HeatAlertService resolveHeatAlertService()
	{
		return resolveSingletonService(HeatAlertService.class);
	}

	// RegisterTipService
	//----------------------------------------------------------------------------------------------------
	public static void registerTipService(TipService tipService)
	{
		registerSingletonService(tipService);
	}

	// ResolveTipService
	//----------------------------------------------------------------------------------------------------
	public static TipService resolveTipService()
	{
		return resolveSingletonService(TipService.class);
	}
	
	// RegisterGeoService
	//----------------------------------------------------------------------------------------------------
	public static void registerGeoService(GeoService geoService)
	{
		registerSingletonService(geoService);
	}

	// ResolveGeoService
	//----------------------------------------------------------------------------------------------------
	public static GeoService resolveGeoService()
	{
		return resolveSingletonService(GeoService.class);
	}

	// RegisterDebugService
	//----------------------------------------------------------------------------------------------------
	public static void registerDebugService(DebugService debugService)
	{
		registerSingletonService(debugService);
	}

	// ResolveDebugService
	//----------------------------------------------------------------------------------------------------
	public static DebugService resolveDebugService()
	{
		return resolveSingletonService(DebugService.class);
	}

	// RegisterSingletonService
	//----------------------------------------------------------------------------------------------------
	private static <TService> void registerSingletonService(TService service)
	{
		Preconditions.shouldNotBeNull(service, "service");

		@SuppressWarnings("unchecked")
		Class serviceClass = service.getClass();

		// Duplicates are detected with get(...) != null. Null services are rejected above, so no
		// stored value is null and this check matches containsKey.
		if(_Services.get(serviceClass) != null)
		{
			// The message uses the service's toString(), not its class name.
			throw new IllegalStateException(String.format("Service %s is already registered", service));
		}

		_Services.put(serviceClass, service);
	}

	// ResolveSingletonService
	//----------------------------------------------------------------------------------------------------
	@SuppressWarnings("unchecked")
	private static <TService> TService resolveSingletonService(Class serviceClass)
	{
		Preconditions.shouldNotBeNull(serviceClass, "serviceClass");

		// containsKey is checked first so that a missing service produces a named error instead of
		// a null cast.
		if(!_Services.containsKey(serviceClass))
		{
			throw new IllegalStateException(String.format("No %s service registered", serviceClass.getSimpleName()));
		}

		// The unchecked cast relies on registerSingletonService storing each object under its own
		// class; the inferred TService is not checked against serviceClass here.
		return (TService)_Services.get(serviceClass);
	}
}
