/*
 * Carries the list of result records for one page of a query; the list stays null until setRecords
 * is given one.
 */
package com.melvavio.base.common.beans;

import java.util.List;

/**
 * 分页结果
 */
public class Page<T> {

	private List<T> records;

	public List<T> getRecords() {
		return records;
	}

	public void setRecords(List<T> records) {
		this.records = records;
	}
}
