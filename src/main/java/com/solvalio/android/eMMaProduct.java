package com.solvalio.android;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One product of an order; toMap gives the entry that eMMaOrder puts into "products".
 */
class eMMaProduct {

    private String productId;
    private String name;
    private String price;
    private String qty;
    private Map<String,String> extras;

    eMMaProduct(String productId, String name, float price, float qty, Map<String,String> extras) {
        this.productId = productId;
        this.name = name;
        // Numbers go as text, like the order's price.
        this.price = Float.toString(price);
        this.qty = Float.toString(qty);
        this.extras = extras;
    }

    Map<String,Object> toMap()
    {
        Map<String,Object> productDic = new HashMap<String,Object>();
        productDic.put("product_id", productId);
        productDic.put("product_name", name);
        productDic.put("price", price);
        productDic.put("quantity", qty);
        if (extras!=null)
            productDic.put("extras", new JSONObject(extras));
        return productDic;
    }
}
