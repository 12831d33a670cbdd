package com.dorvavia.cm.search.db;

import com.dorvavia.cm.TagContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.search.db.impl.Transformer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Specify a version or version range of content to search for.
 * <p>
 * Tags can be represented using {@link Version#tag}.
 * <p>
 * {@link Version#after} and {@link Version#before} can be combined
 * with the {@link SearchExpression#and} operator to form a range,
 * see {@link Version#interval}. Both throw an exception when given
 * a meta version (a negative version).
 */
@PublicApi
public class Version extends ContentSearchExpression {
    /**
     * Fixed so that serialized instances stay compatible while the fields are unchanged.
     */
    static final long serialVersionUID = 5892387161774869846L;
    
    /**
     * A content version. Negative numbers are meta versions. Use
     * {@link TagContentId#code} for tags.
     */
    public final int version;

    /**
     * The branch of the version.
     */
    public final int branch;

    /**
     * Comparison applied to version, EQUALS unless given.
     */
    public final int versionOp;

    public Version(int version) {
        this(version, EQUALS);
    }

    public Version(int version, int versionOp) {
        // Branch defaults to 0.
        this(version, 0, versionOp);
    }

    public Version(int version, int branch, int versionOp) {
        this.version = version;
        this.branch = branch;
        this.versionOp = versionOp;
    }

    /**
     * Shows only the version, not branch or versionOp.
     */
    public String toString() {
        return "version = " + VersionedContentId.versionString(this.version);
    }

    public SearchExpression transform(Transformer t) {
        return t.transformVersion(this);
    }

    /**
     * Meta versions are negative codes, and before() and after() reject them.
     */
    public final static SearchExpression latestCommitted() {
        return new Version(-8);
    }

    /**
     * @param tid a content tag ID. 
     */
    public final static SearchExpression tag(int tid) {
        return new Version(TagContentId.code(tid));
    }

    public final static SearchExpression defaultStageVersion() {
        return new Version(VersionedContentId.DEFAULT_STAGE_VERSION);
    }

    public final static SearchExpression metaDataVersion() {
        return new Version(-1);
    }

    public final static SearchExpression deletedVersion() {
        return new Version(-5);
    }

    public final static SearchExpression before(int version) {
        if (version < 0)
            throw new IllegalArgumentException("Can not use meta versions with "+
                                               "Version.before()");
        
        return new Version(version, LESS_THAN_OR_EQ);
    }

    public final static SearchExpression after(int version) {
        if (version < 0)
            throw new IllegalArgumentException("Can not use meta versions with "+
                                               "Version.after()");
        
        return new Version(version, GREATER_THAN_OR_EQ);
    }

    /**
     * Both ends are inclusive: interval(3, 7) matches versions 3 through 7. Both bounds must be
     * non-negative. A lower bound above the upper gives an empty range rather than an error.
     */
    public static SearchExpression interval(int version, int highestVersion) {
        return before(highestVersion).and(after(version));
    }
}
