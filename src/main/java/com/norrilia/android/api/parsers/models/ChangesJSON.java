/*
 * Jackson model of one batch of changes, together with an epoch and a flag saying whether more
 * batches follow.
 */
package com.norrilia.android.api.parsers.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ChangesJSON {

    @JsonProperty("changes")
    List<ChangeJSON> changes;
    @JsonProperty("more")
    Boolean more;

    /**
     * Batch-level epoch, kept separately from the epoch each ChangeJSON carries.
     */
    @JsonProperty("epoch")
    Long epoch;

/**
 * A missing or null "more" counts as false, so callers need no null check.
 */
public boolean hasMore(){
    return more != null && more;
}
    public void setMore(Boolean more) {
        this.more = more;
    }

    public List<ChangeJSON> getChanges() {
        return changes;
    }

    public void setChanges(List<ChangeJSON> changes) {
        this.changes = changes;
    }

    public Long getEpoch() {
        return epoch;
    }

    public void setEpoch(Long epoch) {
        this.epoch = epoch;
    }

    @Override
    public String toString() {
        return "ChangesJSON{" +
                "changes=" + changes +
                ", more=" + more +
                ", epoch=" + epoch +
                '}';
    }
}
