package app.install;

/**
 * Answer to /evidence-challenge: ByteArrayPayload (the challenge) or TimeoutValue (back off, ms).
 */
public abstract class ChallengeResponse {
}
