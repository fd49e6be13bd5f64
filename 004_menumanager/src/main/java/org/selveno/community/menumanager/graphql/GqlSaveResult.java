/*
 * Immutable pair returned from saving a menu: a revision and an item count, set once through the
 * package-private constructor so that only this package creates it.
 */
package org.selveno.community.menumanager.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

@GraphQLName("MenuManagerSaveResult")
@GraphQLDescription("The result of saving a menu")
public class GqlSaveResult {

    private final long revision;
    private final int itemCount;

    /**
     * The order is revision first, then item count.
     */
    GqlSaveResult(long revision, int itemCount) {
        this.revision = revision;
        this.itemCount = itemCount;
    }

    @GraphQLField
    @GraphQLName("revision")
    @GraphQLNonNull
    public long revision() {
        return revision;
    }

    @GraphQLField
    @GraphQLName("itemCount")
    @GraphQLNonNull
    public int itemCount() {
        return itemCount;
    }
}
