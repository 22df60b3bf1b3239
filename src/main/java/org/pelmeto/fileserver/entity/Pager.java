/*
 * Carries both sides of a paged query: the request (start row, page size, order and condition as
 * JSON text) and the result (total count and the rows of the current page). The Class t tells a
 * reader which type to map the rows to.
 */
package org.pelmeto.fileserver.entity;

import java.util.List;

/**
 * 分页查询参数与结果
 */
public class Pager<T> {

	/** 查询结果的类型 */
	private Class<T> t;

	/** 起始行 */
	private int start;

	/** 每页行数 */
	private int limit;

	/** 排序，json形式 */
	private String order;

	/** 查询条件，json形式 */
	private String condiation;

	/** 总数 */
	private int total;

	/** 当前页数据 */
	private List<T> data;

	/**
	 * Only the row type is set here: start, limit and total stay 0, and order, condiation and data
	 * stay null until they are set.
	 */
	public Pager(Class<T> t) {
		this.t = t;
	}

	public Class<T> getT() {
		return t;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public String getCondiation() {
		return condiation;
	}

	public void setCondiation(String condiation) {
		this.condiation = condiation;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public List<T> getData() {
		return data;
	}

	public void setData(List<T> data) {
		this.data = data;
	}
}
