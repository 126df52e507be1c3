// Stand-in for Google Analytics (not served here): builders for hit maps. Keys follow the
// Measurement Protocol names with a leading '&': "&t" hit type, "&ec"/"&ea"/"&el"/"&ev" event
// category/action/label/value, "&pr<i>id"/"&pr<i>nm"/"&pr<i>pr" products, "&il<l>nm" and
// "&il<l>pi<p>id"/nm/pr impressions, "&pa" product action, "&ti" transaction id.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HitBuilders
{
	public static class HitBuilder<T extends HitBuilder<T>>
	{
		private final Map<String, String> aParams = new HashMap<String, String>();
		private final List<Product> aProducts = new ArrayList<Product>();
		private final Map<String, List<Product>> aImpressions = new LinkedHashMap<String, List<Product>>();
		private ProductAction oAction;

		@SuppressWarnings("unchecked")
		private T self()
		{
			return (T) this;
		}

		public T set(String sKey, String sValue)
		{
			if (sValue != null)
				aParams.put(sKey, sValue);
			return self();
		}

		public T setAll(Map<String, String> aValues)
		{
			if (aValues != null)
				aParams.putAll(aValues);
			return self();
		}

		public T addProduct(Product oProduct)
		{
			aProducts.add(oProduct);
			return self();
		}

		public T addImpression(Product oProduct, String sListName)
		{
			List<Product> aList = aImpressions.get(sListName);
			if (aList == null)
			{
				aList = new ArrayList<Product>();
				aImpressions.put(sListName, aList);
			}
			aList.add(oProduct);
			return self();
		}

		public T setProductAction(ProductAction oAction)
		{
			this.oAction = oAction;
			return self();
		}

		public Map<String, String> build()
		{
			Map<String, String> aHit = new HashMap<String, String>(aParams);
			for (int i = 0; i < aProducts.size(); i++)
				putProduct(aHit, "&pr" + (i + 1), aProducts.get(i));
			int nList = 1;
			for (Map.Entry<String, List<Product>> oEntry : aImpressions.entrySet())
			{
				if (oEntry.getKey() != null)
					aHit.put("&il" + nList + "nm", oEntry.getKey());
				for (int i = 0; i < oEntry.getValue().size(); i++)
					putProduct(aHit, "&il" + nList + "pi" + (i + 1), oEntry.getValue().get(i));
				nList++;
			}
			// Only the action and transaction id are written, whereas Google Analytics also writes
			// revenue, tax, shipping and the other action fields.
			if (oAction != null)
			{
				aHit.put("&pa", oAction.getAction());
				if (oAction.getTransactionId() != null)
					aHit.put("&ti", oAction.getTransactionId());
			}
			return aHit;
		}

		private static void putProduct(Map<String, String> aHit, String sPrefix, Product oProduct)
		{
			if (oProduct.getId() != null)
				aHit.put(sPrefix + "id", oProduct.getId());
			if (oProduct.getName() != null)
				aHit.put(sPrefix + "nm", oProduct.getName());
			if (oProduct.getPrice() != null)
				aHit.put(sPrefix + "pr", String.valueOf(oProduct.getPrice()));
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder>
	{
		public EventBuilder()
		{
			set("&t", "event");
		}

		public EventBuilder setCategory(String sCategory)
		{
			return set("&ec", sCategory);
		}

		public EventBuilder setAction(String sAction)
		{
			return set("&ea", sAction);
		}

		public EventBuilder setLabel(String sLabel)
		{
			return set("&el", sLabel);
		}

		public EventBuilder setValue(long nValue)
		{
			return set("&ev", Long.toString(nValue));
		}
	}

	public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder>
	{
		public ScreenViewBuilder()
		{
			set("&t", "screenview");
		}
	}

	/**
	 * Only the hit type is set, unlike Google Analytics, whose TransactionBuilder also has setters
	 * for transaction id, affiliation, revenue, tax, shipping and currency.
	 */
	public static class TransactionBuilder extends HitBuilder<TransactionBuilder>
	{
		public TransactionBuilder()
		{
			set("&t", "transaction");
		}
	}

	public static class ItemBuilder extends HitBuilder<ItemBuilder>
	{
		public ItemBuilder()
		{
			set("&t", "item");
		}
	}
}
