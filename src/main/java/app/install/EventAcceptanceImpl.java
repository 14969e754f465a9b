/*
 * Immutable result of submitting an event, holding whether it was accepted, its event id and an
 * error detail, exposed through the public EventAcceptance interface.
 */
package app.install;

import com.installplus.sdk.android.InstallPlusSdk;

public final class EventAcceptanceImpl implements InstallPlusSdk.EventAcceptance {
	public final boolean accepted;
	public final String eventId;
	public final ErrorDetail error;

	public EventAcceptanceImpl(boolean accepted, String eventId, ErrorDetail error) {
		this.accepted = accepted;
		this.eventId = eventId;
		this.error = error;
	}

	@Override
	public final boolean getAccepted() {
		return accepted;
	}

	/**
	 * The stored ErrorDetail is exposed as the public Error type.
	 */
	@Override
	public final InstallPlusSdk.Error getError() {
		return error;
	}

	@Override
	public final String getEventId() {
		return eventId;
	}

	@Override
	public final String toString() {
		return "EventAcceptance(accepted=" + accepted + ", eventId=" + eventId + ", error=" + error + ")";
	}
}
