/*
 * Answers TextMiningDAO queries by loading, from the CM server, the policy whose external id is
 * the dimension id. It reads optional text-mining settings when the policy implements the matching
 * aware interface and otherwise falls back to a fixed default. CMException from the lookup is
 * rethrown wrapped in a RuntimeException.
 */
package com.dorvavia.textmining;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.metadata.Dimension;

public class TextMiningDAOImpl implements TextMiningDAO {

	private PolicyCMServer cmServer;

	public TextMiningDAOImpl(PolicyCMServer cmServer) {
		this.cmServer = cmServer;
	}

	/**
	 * Whether the dimension uses raw text mining identifiers
	 */
	public boolean rawMapping(Dimension dimension) {
		try {
			// Each call does its own lookup; no policy is kept between calls.
			Policy policy = cmServer.getPolicy(new ExternalContentId(dimension.getId()));
			boolean useRaw = false;

			if (policy instanceof AtexTextMiningTreeAware) {
				useRaw = ((AtexTextMiningTreeAware) policy).useRawTextMiningIdentifiers();
			}

			return useRaw;
		} catch (CMException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Get prefix of the dimension's child category external ids
	 */
	public String getPrefix(Dimension dimension) {
		try {
			Policy policy = cmServer.getPolicy(new ExternalContentId(dimension.getId()));
			// Kept when the policy is not tree-aware or its prefix is null or empty, e.g. a custom
			// prefix of '' still gives 'subject-'.
			String prefix = "subject-";

			if (policy instanceof AtexTextMiningTreeAware) {
				String customPrefix = ((AtexTextMiningTreeAware) policy).getTextMiningChildCategoryPrefix();

				if (customPrefix != null && customPrefix.length() > 0) {
					prefix = customPrefix;
				}
			}

			return prefix;

		} catch (CMException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Get the text mining plan for the dimension
	 */
	public String getPlan(Dimension dimension) {
		try {
			Policy policy = cmServer.getPolicy(new ExternalContentId(dimension.getId()));
			// With this fallback every dimension maps to some plan key.
			String plan = TextMiningUtil.DORVAVIA_PLAN;

			// This checks AtexTextMiningAware, unlike the tree-aware type used by the other
			// methods.
			if (policy instanceof AtexTextMiningAware) {
				String customPlan = ((AtexTextMiningAware) policy).getTextMiningPlan();

				if (customPlan != null && customPlan.length() > 0) {
					plan = customPlan;
				}
			}

			return plan;
		} catch (CMException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Whether the dimension is iptc or not
	 */
	public boolean isIPTC(Dimension dimension) {
		// The inverse of rawMapping, so a dimension whose policy is not tree-aware counts as IPTC.
		return !rawMapping(dimension);
	}

}
