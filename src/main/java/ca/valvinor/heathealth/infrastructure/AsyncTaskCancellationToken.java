/*
 * CancellationToken subtype that adds no behaviour of its own.
 */
package ca.valvinor.heathealth.infrastructure;

public class AsyncTaskCancellationToken extends CancellationToken {

}
