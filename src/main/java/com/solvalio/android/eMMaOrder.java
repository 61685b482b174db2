/*
 * Holds one purchase, its header values and its product lines, and turns it into a map for a
 * request. toMap turns each product and the extras into JSON objects and leaves out optional
 * entries that are null.
 */
package com.solvalio.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class eMMaOrder {

    private String orderId;
    private String customerId;
    private String totalPrice;
    private ArrayList<eMMaProduct> products;
    private String currency;
    private String coupon;
    private Map<String,String> extras;

    eMMaOrder(String orderId, String customerId, float totalPrice, String currencyCode, String coupon, Map<String,String> extras) {
        this.orderId = orderId;
        this.customerId = customerId;
        // The price is kept as text: 19.99f becomes "19.99".
        this.totalPrice = Float.toString(totalPrice);
        this.coupon = coupon;
        this.extras = extras;
        currency = currencyCode;
        // A null currency defaults to EUR only here; setCurrency stores whatever it gets, null
        // included.
        if (currency==null)
            currency = "EUR";
        products = new ArrayList<eMMaProduct>();
    }

    void addProduct(String productId, String name, float qty, float price, Map<String,String> extras) {
        eMMaProduct product = new eMMaProduct(productId, name, price, qty, extras);
        products.add(product);
    }

    void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * orderid, price, currency code and products are always put, even when null or empty; customer
     * id, coupon (under the key "cupon") and extras only when non-null.
     */
    Map<String,Object> toMap()
    {
        ArrayList<JSONObject> prods = new ArrayList<JSONObject>();
        for (eMMaProduct ep : products)
        {
            JSONObject json = new JSONObject(ep.toMap());
            prods.add(json);
        }
        Map<String,Object> orderDic = new HashMap<String,Object>();
        orderDic.put("orderid",orderId);
        if (customerId!=null)
            orderDic.put("customerid",customerId);
        orderDic.put("price",totalPrice);
        orderDic.put("emma_currency_code",currency);
        orderDic.put("products",new JSONArray(prods));
        if (coupon!=null)
            orderDic.put("cupon",coupon);
        if (extras!=null)
            orderDic.put("extras", new JSONObject(extras));
        return orderDic;
    }
}
