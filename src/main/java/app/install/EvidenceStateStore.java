/*
 * Reads and writes the evidence state through the storage database and turns unexpected failures
 * into wrapped storage errors.
 */
package app.install;

import kotlin.Unit;

public final class EvidenceStateStore {
    public final SdkIdentityStore storage;

    public EvidenceStateStore(SdkIdentityStore storage) {
        this.storage = storage;
    }

    public final EvidenceState getEvidenceState() {
        try {
            return this.storage.database.loadEvidenceState();
        } catch (StorageException typed) {
            throw typed;
        } catch (ConcurrentStartException typed2) {
            throw typed2;
        } catch (IdempotencyConflict typed3) {
            throw typed3;
        } catch (Exception cause) {
            throw StorageErrors.wrap("android storage unavailable while reading evidence_state", cause);
        }
    }

    public final void setEvidenceState(EvidenceState state) {
        try {
            this.storage.database.saveEvidenceState(state);
            Unit unit = Unit.INSTANCE;
        } catch (StorageException typed) {
            // These catches must stay ahead of the Exception catch, or the typed errors would be
            // wrapped too.
            throw typed;
        } catch (ConcurrentStartException typed2) {
            throw typed2;
        } catch (IdempotencyConflict typed3) {
            throw typed3;
        } catch (Exception cause) {
            throw StorageErrors.wrap("android storage unavailable while writing evidence_state", cause);
        }
    }
}
