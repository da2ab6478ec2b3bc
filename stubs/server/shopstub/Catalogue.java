// Stand-in for the shop's server (tests and local runs): the catalogue model, loaded from
// catalogue.txt, and its price rules: a product's base price scaled by its store's factor, a coupon item
// at its option's fixed price or percent off, a coupon's minimum price from its cheapest eligible items.
// Money is kept in grosze (long cents).
package shopstub;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Catalogue {
	record Store(int id, String name, String street, String house, String city, String postal, String phone,
			long minOrder, long deliveryFee, long freeFrom, long serviceFee, double factor) {}
	record Street(String city, String street, int storeId) {}
	record Named(String code, String en, String pl) {
		String name(String lang) { return "pl".equals(lang) ? pl : en; }
	}
	record Variant(String code, Group group, String size, String flavor, long base) {}
	record Option(int did, String category, int qty, long fixed, int percent, Set<String> sizes) {}

	static final class Group {
		String code, category, en, pl, descEn, descPl;
		Set<String> stores, dips;
		final List<Variant> variants = new ArrayList<>();
		boolean pizza() { return category.startsWith("Pizza") || category.startsWith("1TOPPING"); }
		boolean in(int store) { return stores.isEmpty() || stores.contains(String.valueOf(store)); }
		String name(String lang) { return "pl".equals(lang) ? pl : en; }
		String desc(String lang) { return "pl".equals(lang) ? descPl : descEn; }
		Variant defaultVariant() {
			return variants.stream().filter(v -> v.size.equals("M") && v.flavor.equals("TC")).findFirst().orElse(variants.get(0));
		}
	}

	static final class Coupon {
		String code, en, pl, descEn, descPl;
		int type, sub;
		boolean requiresPizza;
		Set<String> stores;
		final List<Option> options = new ArrayList<>();
		boolean in(int store) { return stores.isEmpty() || stores.contains(String.valueOf(store)); }
		String name(String lang) { return "pl".equals(lang) ? pl : en; }
		String desc(String lang) { return "pl".equals(lang) ? descPl : descEn; }
	}

	final Map<Integer, Store> stores = new LinkedHashMap<>();
	final List<Street> streets = new ArrayList<>();
	final List<Named> sizes = new ArrayList<>(), flavors = new ArrayList<>(), categories = new ArrayList<>();
	final Map<String, Group> groups = new LinkedHashMap<>();
	final Map<String, Variant> variants = new LinkedHashMap<>();
	final Map<String, Coupon> coupons = new LinkedHashMap<>();
	final List<String[]> users = new ArrayList<>();

	static Catalogue load(InputStream in) throws java.io.IOException {
		Catalogue c = new Catalogue();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null; ) {
				if (line.isBlank() || line.startsWith("#")) continue;
				String[] f = line.split("\\|", -1);
				switch (f[0]) {
					case "store" -> c.stores.put(Integer.parseInt(f[1]), new Store(Integer.parseInt(f[1]), f[2], f[3], f[4], f[5], f[6], f[7],
							cents(f[8]), cents(f[9]), cents(f[10]), cents(f[11]), Double.parseDouble(f[12])));
					case "street" -> c.streets.add(new Street(f[1], f[2], Integer.parseInt(f[3])));
					case "size" -> c.sizes.add(new Named(f[1], f[2], f[3]));
					case "flavor" -> c.flavors.add(new Named(f[1], f[2], f[3]));
					case "category" -> c.categories.add(new Named(f[1], f[2], f[3]));
					case "product" -> {
						Group g = new Group();
						g.code = f[1]; g.category = f[2]; g.stores = set(f[3]); g.dips = set(f[4]);
						g.en = f[6]; g.pl = f[7]; g.descEn = f[8]; g.descPl = f[9];
						for (String v : f[5].trim().split("\\s+")) {
							String[] kv = v.split("=");
							Variant var = kv.length == 1 ? new Variant(g.code, g, "", "", cents(kv[0]))
									: new Variant(g.code + "-" + kv[0].replace('.', '-'), g, kv[0].split("\\.")[0], kv[0].split("\\.")[1], cents(kv[1]));
							g.variants.add(var);
							c.variants.put(var.code(), var);
						}
						c.groups.put(g.code, g);
					}
					case "coupon" -> {
						Coupon k = new Coupon();
						k.code = f[1]; k.type = Integer.parseInt(f[2]); k.sub = Integer.parseInt(f[3]);
						k.requiresPizza = f[4].equals("1"); k.stores = set(f[5]);
						k.en = f[6]; k.pl = f[7]; k.descEn = f[8]; k.descPl = f[9];
						c.coupons.put(k.code, k);
					}
					case "option" -> c.coupons.get(f[1]).options.add(new Option(Integer.parseInt(f[2]), f[3], Integer.parseInt(f[4]),
							f[5].endsWith("%") ? -1 : cents(f[5]), f[5].endsWith("%") ? Integer.parseInt(f[5].replace("%", "")) : 0, set(f[6])));
					case "user" -> c.users.add(f);
					default -> throw new IllegalArgumentException("catalogue: bad line " + line);
				}
			}
		}
		return c;
	}

	private static Set<String> set(String s) {
		return s.isBlank() || s.equals("*") ? Set.of() : new LinkedHashSet<>(List.of(s.trim().split("\\s*,\\s*")));
	}

	static long cents(String s) { return Math.round(Double.parseDouble(s.trim()) * 100); }

	static String money(long c) { return String.format(Locale.ROOT, "%s%d.%02d", c < 0 ? "-" : "", Math.abs(c) / 100, Math.abs(c) % 100); }

	/** The street row for (city, street), compared trimmed and upper-cased (Unicode), or null. */
	Street street(String city, String street) {
		String c = up(city), s = up(street);
		return streets.stream().filter(r -> r.city.equals(c) && r.street.equals(s)).findFirst().orElse(null);
	}

	static String up(String s) { return s == null ? "" : s.trim().toUpperCase(Locale.ROOT); }

	Coupon coupon(String code) {
		String c = up(code);
		return coupons.values().stream().filter(k -> k.code.toUpperCase(Locale.ROOT).equals(c)).findFirst().orElse(null);
	}

	/** Variant by variant code, or a group code meaning its default variant. */
	Variant variant(String code) {
		Variant v = variants.get(code == null ? "" : code.trim());
		if (v == null && code != null && groups.containsKey(code.trim())) v = groups.get(code.trim()).defaultVariant();
		return v;
	}

	static long price(Store s, Variant v) { return Math.round(v.base * s.factor); }

	/** The option an item of category/discount item falls under: by discountitemid for type 8, else by category. */
	static Option option(Coupon c, String category, int did) {
		for (Option o : c.options)
			if (o.category.equals(category) && (c.type != 8 || o.did == did)) return o;
		return null;
	}

	static boolean eligible(Option o, Variant v) {
		return o.category.equals(v.group.category) && (o.sizes.isEmpty() || o.sizes.contains(v.size));
	}

	static long couponUnit(Store s, Option o, Variant v) {
		return o.fixed >= 0 ? o.fixed : Math.round(price(s, v) * (100 - o.percent) / 100.0);
	}

	/** Σ requiredquantity × (fixed price, or the cheapest eligible product's coupon price in the store). */
	long couponPrice(Store s, Coupon c) {
		long sum = 0;
		for (Option o : c.options) {
			long best = o.fixed;
			if (best < 0) best = variants.values().stream().filter(v -> v.group.in(s.id) && eligible(o, v))
					.mapToLong(v -> couponUnit(s, o, v)).min().orElse(0);
			sum += o.qty * best;
		}
		return sum;
	}
}
