/*
 * Simple stopwatch for timing steps. Create it, call ding after each step to print that step's
 * elapsed milliseconds, then call end to build one summary line with the total and per-step times.
 * Output goes to standard out unless openLogger switches it to the logger.
 */
package org.pelmeto.fileserver.util;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于调试看时间消耗情况的帮助类
 */
public class HelperForWatch {

	private Logger logger = LoggerFactory.getLogger(getClass());

	private long start; // 定时开始时间

	private long current; // 当前时间

	/**
	 * Absolute timestamps taken right after each step, kept parallel to sectionNames by index.
	 */
	private List<Object> sections; // 各节点时间

	private List<Object> sectionNames; // 各节点开始名称

	private String watchName; // 定时器要观察的方法或对象的名称
	/**
	 * Step counter, advanced only by the no-argument ding.
	 */
	private int point = 0;// 定位

	public static HelperForWatch createTimeWatch(String watchName) {
		return new HelperForWatch(watchName);
	}

	private Boolean isLogger = false;
	public HelperForWatch openLogger() {
		isLogger = true;
		return this;
	}

	/**
	 * Global on/off switch for all printing; nothing here changes it.
	 */
	private static Boolean isOut = true;

	private void print(String msg) {
		if (isOut) {
			if (isLogger) {
				logger.info(msg);
			} else {
				System.out.println(msg);
			}
		}
	}

	protected HelperForWatch(String watchName) {
		this.watchName = watchName;
		sections = new ArrayList<Object>();
		sectionNames = new ArrayList<Object>();
		start = System.currentTimeMillis();
		current = start;
		print("Ding - " + watchName + " -  开启计时器");
	}

	private void incrPoint() {
		setPoint(getPoint() + 1);
	}

	public int getPoint() {
		return point;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	public void ding() {
		incrPoint();
		addStep(String.valueOf(getPoint()));
	}

	/**
	 * Uses the given number as the label without touching the counter.
	 */
	public void ding(int stepNum) {
		addStep(String.valueOf(stepNum));
	}

	public void ding(String dingDesc) {
		addStep(dingDesc);
	}

	/**
	 * The printed time is measured before current is reset, while end uses the stored timestamps,
	 * so the two figures can differ slightly.
	 */
	private void addStep(String step) {
		print("Ding - " + watchName + " - " + step + " 花费:"
				+ (System.currentTimeMillis() - current));
		sectionNames.add(step);
		current = System.currentTimeMillis();
		sections.add(current);
	}

	String unit = "ms";

	public String end() {
		// Trimmed first because the insert offset below depends on its exact length.
		watchName = watchName.trim();
		StringBuffer outStr = new StringBuffer();

		outStr.append("[TIME WATCH] ");
		outStr.append(watchName);
		outStr.append(":");
		outStr.append(" [DETAILS] ");
		long temp;
		long last = start; // 上一节点时间
		for (int i = 0; i < sections.size(); i++) {
			temp = (Long) sections.get(i); // 当前这节点时间

			outStr.append("" + sectionNames.get(i) + ":"); // 节点的名称
			outStr.append((double) (temp - last)); // 节点的费时
			outStr.append(unit + " ");
			last = temp;
		}

		// 总耗时，是最后一个节点的时间 - 开始节点时间
		long totalWaste = 0;
		if (sections != null && sections.size() > 0)
			totalWaste = (Long) sections.get(sections.size() - 1) - start;

		// "[TIME WATCH] " is 13 characters, so the total lands just before the colon: steps of
		// 1000, 2000 and 3000 ms give "[TIME WATCH] TestWatch6000ms: [DETAILS] 1:1000.0ms
		// 2:2000.0ms 3:3000.0ms ". With no steps the total is 0.
		outStr.insert(watchName.length() + 13, totalWaste + unit);// 13就是上面字符index

		print(outStr.toString());

		return outStr.toString();

	}

	public static void main(String[] args) {
		try {

			HelperForWatch tw = HelperForWatch.createTimeWatch("TestWatch").openLogger();
			Thread.sleep(1000);
			tw.ding("1");
			Thread.sleep(2000);
			tw.ding("2");
			Thread.sleep(3000);
			tw.ding("3");
			System.out.println(tw.end());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
