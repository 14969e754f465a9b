/*
 * Immutable triple of a name, a tag set and a token; the set is stored by reference, not copied.
 */
package app.install;

import java.util.Set;

public final class TaggedSet {
    public final String name;
    public final Set tags;
    public final String token;

    public TaggedSet(String name, Set tags, String token) {
        this.name = name;
        this.tags = tags;
        this.token = token;
    }
}
