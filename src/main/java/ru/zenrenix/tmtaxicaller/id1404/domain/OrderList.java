/*
 * Process-wide registry from order id to Order, created lazily with double-checked locking on a
 * volatile field. put and get lock the single instance, so map access is serialized. put replaces
 * an earlier order with the same id, and a null id is a valid HashMap key.
 */
package ru.zenrenix.tmtaxicaller.id1404.domain;

import java.util.HashMap;

public class OrderList {

	private static volatile OrderList mInstance;
	private HashMap<String /* order Id */, Order> mOrders;

	public static OrderList instance() {
		if (mInstance == null) {
			synchronized (OrderList.class) {
				if (mInstance == null) {
					mInstance = new OrderList();
				}
			}
		}

		return mInstance;
	}
	
	private OrderList() {
		mOrders = new HashMap<String /* order Id */, Order>();
	}
	
	public static void put(Order order) {
		OrderList orderList = instance();
		synchronized (orderList) {
			orderList.mOrders.put(order.getId(), order);
		}
	}
	
	public static Order get(String orderId) {
		Order result; 
		OrderList orderList = instance();
		synchronized (orderList) {
			result = orderList.mOrders.get(orderId);
		}
		return result;
	}
}
