package com.dorvavia.statistics.time;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class takes a time span that is to be queried in the time resolution
 * index and finds selections that together are the optimum number of selections
 * that cover the selection. In addition, some functions exists to convert that
 * result to a query string.
 */
public class OptimumCoveringSelections {

	/**
	 * This value can be given as the last time argument to the constructor
	 * to use the current time.
	 */
	public static final long NOW = -1;

	/**
	 * Index 0 sets the granularity every bound is rounded to, and the recursion starts at the last
	 * entry. The array must hold at least one resolution, or NOW in the constructor and every
	 * query fail with an index error.
	 */
	private TimeResolution[] _existingResolutions;

	private long _from;

	private long _to;

	/**
	 * Finds the optimum number of time selections to cover the time span
	 * between from and to.
	 * 
	 * @param from the ’from’ time in the span to cover
	 * 
	 * @param to the ’to’ time in the span to cover
	 * 		  If this is OptimumCoveringSelections.NOW, the start of the selection
	 *        following the current time is used.
	 * @param existingResolutions the existing named time resolutions (year, month,
	 *        day, etc), sorted by increasing resolution.
	 */
	public OptimumCoveringSelections(long from, long to,
			TimeResolution[] existingResolutions) {
		// This must be assigned before adjustToToNow runs, because that method reads the last
		// resolution.
		_existingResolutions = existingResolutions;

		_from = from;

		// Any literal to of -1 is taken as NOW.
		if (to == NOW) {
			_to = adjustToToNow();
		} else {
			_to = to;
		}
	}

	/**
	 * This is called from the constructor, so an override runs before the subclass's own fields
	 * are initialised.
	 */
	protected long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Returns the start of the selection following the current time, in the
	 * last of the existing resolutions.
	 */
	private long adjustToToNow() {
		long now = currentTimeMillis();

		TimeResolution biggest = _existingResolutions[_existingResolutions.length - 1];

		TimeSelection nowSel = biggest.createSelection(now);

		// Moving one selection ahead lets the exclusive to bound cover the whole selection that
		// contains now.
		nowSel = nowSel.next();

		return nowSel.getStartTime();
	}

	public long getFrom() {
		return _from;
	}

	public long getTo() {
		return _to;
	}

	/**
	 * Returns the optimum covering time selections as a query string.
	 * 
	 * @return the query
	 */
	public String getOptimumCoveringSelectionsAsQueryString() {
		StringBuilder b = new StringBuilder();
		TimeSelection[] sels = getOptimumCoveringSelections();
		buildQuery(sels, _existingResolutions, b);
		return b.toString();
	}

	/**
	 * Returns the optimum covering time selections.
	 * 
	 * @return The array of covering time selections sorted by time.
	 */
	public TimeSelection[] getOptimumCoveringSelections() {
		return getOptimumCoveringSelections(_from, _to, _existingResolutions);
	}

	private TimeSelection[] getOptimumCoveringSelections(long from, long to,
			TimeResolution[] resolutionsSmallestFirst) {
		List<TimeSelection>[] result = getOptimumCoveringSelectionsPerResolution(
				from, to, resolutionsSmallestFirst);
		// Flattening drops the per-resolution grouping. Each TimeSelection still carries its own
		// resolution, which buildQuery uses.
		List allInOne = new ArrayList();
		for (List<TimeSelection> l : result) {
			allInOne.addAll(l);
		}
		TimeSelection[] all = (TimeSelection[]) allInOne
				.toArray(new TimeSelection[0]);
		Arrays.sort(all);
		return all;

	}

	private List<TimeSelection>[] getOptimumCoveringSelectionsPerResolution(
			long from, long to, TimeResolution[] resolutionsSmallestFirst) {
		// There is one list per resolution, at the same index, because the recursion adds to
		// result.get(currentIndex).
		List result = new ArrayList();
		for (TimeResolution res : resolutionsSmallestFirst) {
			result.add(new ArrayList());
		}

		getOptimumCoveringSelections(from, to, resolutionsSmallestFirst,
				resolutionsSmallestFirst.length - 1, result);

		for (int i = 0; i < result.size(); i++) {
			List<TimeSelection> l = (List<TimeSelection>) result.get(i);
			TimeSelection[] sels = l.toArray(new TimeSelection[0]);
			Arrays.sort(sels);
			// Arrays.asList gives a fixed-size list, so these lists cannot be added to afterwards.
			result.set(i, Arrays.asList(sels));
		}
		return (List<TimeSelection>[]) result.toArray(new List[0]);

	}

	/**
	 * Internal function that recurses through resolutions to find the optimal
	 * set of selections that all fit within the given time interval.
	 * 
	 * @param from
	 *            rounded to the lowest resolution in the resolutions array
	 * @param to
	 */
	private void getOptimumCoveringSelections(long from, long to,
			TimeResolution[] resolutionsSmallestFirst, int currentIndex,
			List result) {

		// Both bounds are rounded out to the first resolution: from down to the start of its
		// selection, to up to the next boundary. The result may cover a little more than asked,
		// never less. to is an exclusive bound throughout.
		TimeSelection fromInSmallest = resolutionsSmallestFirst[0]
				.createSelection(from);

		from = fromInSmallest.getStartTime();

		TimeSelection toInSmallest = resolutionsSmallestFirst[0]
				.createSelection(to);

		if (toInSmallest.getStartTime() < to) {
			to = toInSmallest.next().getStartTime();
		}

		TimeResolution res = resolutionsSmallestFirst[currentIndex];

		// Start at the first selection in this resolution that begins at or after from
		TimeSelection fromSel = res.createSelection(from);

		if (fromSel.getStartTime() < from) {
			fromSel = fromSel.next();
		}

		long fromInRes = fromSel.getStartTime();

		// Only selections ending at or before to are taken, and afterwards fromSel is the first
		// one that does not fit. Example with months over days, for 15 Jan to 1 Mar: February is
		// taken, and fromSel stops at March.
		while (fromSel.next().getStartTime() <= to) {
			((List) result.get(currentIndex)).add(fromSel);
			fromSel = fromSel.next();
		}

		if (currentIndex > 0) {
			// No whole selection fitted at this level, so the entire span is retried one
			// resolution finer.
			if (fromInRes == fromSel.getStartTime()) {
				getOptimumCoveringSelections(from, to,
						resolutionsSmallestFirst, currentIndex - 1, result);
			} else {
				// The left gap before the first whole selection, 15 Jan to 1 Feb in the example,
				// is filled by the finer resolution.
				if (fromInRes > from) {
					getOptimumCoveringSelections(from, fromInRes,
							resolutionsSmallestFirst, currentIndex - 1, result);
				}

				// This is the right gap after the last whole selection. In the example fromSel
				// starts on 1 Mar, which equals to, so no call is made.
				if (fromSel.getStartTime() < to) {
					getOptimumCoveringSelections(fromSel.getStartTime(), to,
							resolutionsSmallestFirst, currentIndex - 1, result);
				}
			}
		} else {
			// The finest level takes every remaining selection between from and to, walking back
			// from fromInRes and forward from fromSel, so the gaps left by coarser levels are
			// closed.
			TimeSelection fromBefore = res.createSelection(fromInRes);

			while (fromBefore.getStartTime() > from) {
				fromBefore = fromBefore.previous();

				((List) result.get(currentIndex)).add(fromBefore);
			}

			while (fromSel.getStartTime() < to) {
				((List) result.get(currentIndex)).add(fromSel);
				fromSel = fromSel.next();
			}
		}
	}

	/**
	 * Builds the query string for the given selections.
	 * 
	 * @param sels
	 *            The selections that represent the query.
	 */
	public void buildQuery(TimeSelection[] sels, TimeResolution[] resArr,
			StringBuilder output) {

		List top = new ArrayList();

		// This is the root node. Element 0 is a placeholder that is never printed, because terms
		// are written only at level 0 and deeper. In every node list, element 0 is the node's own
		// selection and the rest are its children.
		top.add(new TimeSelection(new TimeResolution(100), -1));

		Map<TimeResolution, Integer> resToIndex = new HashMap<TimeResolution, Integer>();

		for (int i = 0; i < sels.length; i++) {
			insertInTree(sels[i], top, -1, resArr, resToIndex);
		}

		buildTree(top, output, -1, resArr);
	}

	private void insertInTree(TimeSelection sel, List node, int treeLevel,
			TimeResolution[] resArr, Map<TimeResolution, Integer> resToIndex) {
		TimeResolution selRes = sel.getTimeResolution();

		// The resolution is matched by its getResolution value and cached per TimeResolution key.
		// A resolution not found in resArr maps to index 0, the deepest tree level.
		int resIndex = resolutionToIndex(resToIndex, resArr, selRes);

		// Tree level is -1 at the top node and grows towards finer
		// resolutions; the last resolution in resArr is at level 0.
		int selTreeLevel = resArr.length - 1 - resIndex;

		// A selection stops at the level of its own resolution, so it appears as a chain of group
		// nodes from the last resolution down to its own.
		if (treeLevel == selTreeLevel) {
			return;
		}

		// This is the resolution of the child level being searched: the last entry for the root's
		// children, and one entry earlier per level below.
		TimeSelection selInLevel = resArr[resArr.length - treeLevel - 2]
				.createSelection(sel.getStartTime());

		boolean isLeaf = false;

		boolean found = false;

		int foundIndex = -1;

		for (int i = 1; i < node.size(); i++) {
			Object child = node.get(i);

			TimeSelection childSel;

			if (child instanceof TimeSelection) {
				childSel = (TimeSelection) child;

				isLeaf = true;
			} else {
				List childNode = (List) child;

				childSel = (TimeSelection) childNode.get(0);
			}

			TimeSelection childSelInLevel = resArr[resArr.length - treeLevel - 2]
					.createSelection(childSel.getStartTime());

			// Children match when both starts fall in the same selection of the child level's
			// resolution, so selections sharing an enclosing period share a node.
			if (childSelInLevel.getStartTime() == selInLevel.getStartTime()) {
				found = true;

				foundIndex = i;
				break;
			}
		}

		if (!found) {
			// A new child takes sel itself as its selection; buildTree later formats its start
			// with that level's resolution.
			List childNode = new ArrayList();
			childNode.add(sel);
			node.add(childNode);

			insertInTree(sel, childNode, treeLevel + 1, resArr, resToIndex);
		} else {
			if (isLeaf) {
				List childNode = new ArrayList();

				childNode.add(sel);

				node.set(foundIndex, childNode);

				insertInTree(sel, childNode, treeLevel + 1, resArr, resToIndex);
			} else {
				insertInTree(sel, (List) node.get(foundIndex), treeLevel + 1,
						resArr, resToIndex);
			}
		}

	}

	private void buildTree(Object node, StringBuilder output, int treeLevel,
			TimeResolution[] resArr) {
		TimeSelection sel;
		boolean hasChildren;
		if (node instanceof TimeSelection) {
			sel = (TimeSelection) node;
			hasChildren = false;
		} else {
			sel = (TimeSelection) ((List) node).get(0);

			if (((List) node).size() > 1) {
				hasChildren = true;
			} else {
				hasChildren = false;
			}
		}

		// A node with children becomes (term AND (child OR child ...)). The inner group is written
		// at level 0 and deeper, and the root writes only its grouped children.
		if (hasChildren) {
			buildOpenGroup(output);
		}

		if (treeLevel >= 0) {
			buildTerm(sel, resArr[resArr.length - 1 - treeLevel], output);
		}

		if (hasChildren && treeLevel >= 0) {
			buildAnd(output);
		}

		if (hasChildren && treeLevel >= 0) {
			buildOpenGroup(output);
		}

		for (int i = 1; i < ((List) node).size(); i++) {
			Object child = ((List) node).get(i);

			buildTree(child, output, treeLevel + 1, resArr);

			if (i + 1 < ((List) node).size()) {
				buildOr(output);
			}
		}

		if (hasChildren && treeLevel >= 0) {
			buildCloseGroup(output);
		}

		if (hasChildren) {
			buildCloseGroup(output);
		}

	}

	private String buildTime(long t) {
		TimeSelection sel = new TimeResolution(1)
				.createSelection(t);

		return sel.toString();
	}

	/**
	 * Builds debug output when refactoring building the query. Be warned: this
	 * is weird.
	 * 
	 * @param node
	 *            the current output building from recursion
	 * @param output
	 *            the current output
	 * @param treeLevel
	 *            the tree level of node
	 * @param resArr
	 * 
	 */
	private void printTreeDebug(Object node, StringBuilder output,
			int treeLevel, TimeResolution[] resArr) {
		for (int x = 0; x < 2 * (treeLevel + 1); x++) {
			System.out.print(" ");
		}

		TimeSelection sel;
		if (node instanceof TimeSelection) {
			sel = (TimeSelection) node;

		} else {
			sel = (TimeSelection) ((List) node).get(0);
		}

		StringBuilder b = new StringBuilder();

		if (treeLevel >= 0) {
			buildTerm(sel, resArr[resArr.length - 1 - treeLevel], b);

			System.out.println(b + "  " + sel);
		} else {
			System.out.println("TOP");
		}

		for (int i = 1; i < ((List) node).size(); i++) {
			Object child = ((List) node).get(i);

			if (child instanceof List) {
				List childNode = (List) child;

				printTreeDebug(childNode, output, treeLevel + 1, resArr);
			}
		}
	}

	private int resolutionToIndex(
			Map<TimeResolution, Integer> resToIndexMapping,
			TimeResolution[] resArr, TimeResolution selRes) {

		Integer resIndexInteger = resToIndexMapping.get(selRes);

		if (resIndexInteger == null) {
			for (int resIndex = 0; resIndex < resArr.length; resIndex++) {
				if (resArr[resIndex].getResolution() == selRes.getResolution()) {
					resToIndexMapping.put(selRes, new Integer(resIndex));

					break;
				}
			}
		}

		resIndexInteger = resToIndexMapping.get(selRes);

		int resIndex;

		if (resIndexInteger != null) {
			resIndex = resIndexInteger.intValue();
		} else {
			resIndex = 0;
		}
		return resIndex;
	}

	protected void buildTerm(TimeSelection sel, TimeResolution curRes,
			StringBuilder output) {
		// A fresh formatter is created per call because SimpleDateFormat is not thread-safe.
		// Fields are rendered in the resolution's own calendar.
		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.setCalendar(curRes.getCalendar());
		sdf.applyPattern("yyyyMMdd_HHmm");

		int resInt = curRes.getResolution();

		// The listed resolution values print only their own field. Any other value keeps the full
		// yyyyMMdd_HHmm pattern.
		if (resInt == 16) {
			sdf.applyPattern("yyyy");
		} else if (resInt == 12) {
			sdf.applyPattern("MM");
		} else if (resInt == 8) {
			sdf.applyPattern("dd");
		} else if (resInt == 6) {
			sdf.applyPattern("HH");
		} else if (resInt == 2) {
			sdf.applyPattern("mm");
		}

		buildTerm(curRes.getResolutionName(), sdf.format(new Date(sel
				.getStartTime())), output);
	}

	/**
	 * Each term is written as name=value. The protected build methods can be overridden to produce
	 * a different query syntax.
	 */
	protected void buildTerm(String resName, String dateString,
			StringBuilder output) {
		output.append(resName);
		output.append("=");
		output.append(dateString);
	}

	protected void buildOpenGroup(StringBuilder output) {
		output.append("(");
	}

	protected void buildCloseGroup(StringBuilder output) {
		output.append(")");
	}

	protected void buildAnd(StringBuilder output) {
		output.append(" AND ");
	}

	protected void buildOr(StringBuilder output) {
		output.append(" OR ");
	}
}
