/*
 * Stand-in for a remote scube service provider, which can't be had here: keeps the users it is given in memory,
 * registered as bean "userService" behind a ScubeClientProxy so the gateway and the export have a service to call.
 */
package com.melvavio.sample.service;

import com.melvavio.base.common.beans.Page;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserService {

	private final List<Map<String, Object>> users = new CopyOnWriteArrayList<Map<String, Object>>();

	public void add(Map<String, Object> user) {
		users.add(user);
	}

	/**
	 * 字段与条件的每一项都相等的用户，无条件时为全部
	 */
	public Page<Map<String, Object>> query(Map<String, Object> condition) {
		List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> user : users) {
			if (condition == null || user.entrySet().containsAll(condition.entrySet())) {
				records.add(user);
			}
		}
		Page<Map<String, Object>> page = new Page<Map<String, Object>>();
		page.setRecords(records);
		return page;
	}
}
