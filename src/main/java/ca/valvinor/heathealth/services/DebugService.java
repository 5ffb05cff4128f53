package ca.valvinor.heathealth.services;

import android.content.Context;

import ca.valvinor.heathealth.infrastructure.Preconditions;

/**
 * Placeholder for debug-only helpers. Bootstrapper registers it and MainActivity resolves it, but
 * it offers nothing yet.
 */
public class DebugService {

	public DebugService(Context appContext) {
		Preconditions.shouldNotBeNull(appContext, "appContext");
	}
}
