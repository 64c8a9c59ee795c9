/*
 * Static province and city tables for the location pickers, filled once when the class loads.
 * locationCodes turns a spinner position into a province code, locationMap turns that code into a
 * name, and cityMap gives the province's cities as an ordered code-to-name map. Every code in
 * locationCodes has a cityMap entry, including code 0, so cityMap.get never returns null for a
 * listed province; only locationMap lacks code 0.
 */
package com.lorsanor.utils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Provinces and their main cities, coded as in GB/T 2260.
 * <p>
 * locationCodes lists the spinner positions of R.array.locations: position 0 (code 0) is the
 * "不限" entry, which stands for no province. Code 0 has no name in locationMap, and its one city
 * (code 0) has an empty name, so an unset place reads as empty text. The municipalities list some
 * of their districts; Taiwan, Hong Kong and Macau have one entry whose code and name are those of
 * the province.
 */
public class Place {

	/** Province codes in the order of R.array.locations. */
	public static final int[] locationCodes = {
		0,
		110000, 120000, 130000, 140000, 150000,
		210000, 220000, 230000,
		310000, 320000, 330000, 340000, 350000, 360000, 370000,
		410000, 420000, 430000, 440000, 450000, 460000,
		500000, 510000, 520000, 530000, 540000,
		610000, 620000, 630000, 640000, 650000,
		710000, 810000, 820000
	};

	/** Province code to province name. */
	public static final Map<Integer, String> locationMap = new HashMap<Integer, String>();

	/** Province code to its cities (city code to city name), in display order. */
	public static final Map<Integer, Map<Integer, String>> cityMap = new HashMap<Integer, Map<Integer, String>>();

	static {
		// The static block must stay below the two map fields, because Java runs static
		// initialisers in text order and add would otherwise find the maps null.
		add(0, null, new int[] { 0 }, new String[] { "" });
		// City codes share the province's first two digits, for example 110101 under 110000; for
		// the municipalities the entries are districts.
		add(110000, "北京", new int[] { 110101, 110102, 110105, 110106, 110108 },
				new String[] { "东城区", "西城区", "朝阳区", "丰台区", "海淀区" });
		add(120000, "天津", new int[] { 120101, 120102, 120103, 120104, 120116 },
				new String[] { "和平区", "河东区", "河西区", "南开区", "滨海新区" });
		// The order within each call is the display order, kept by the LinkedHashMap in add; for
		// example, this province's cities are listed starting with 130100.
		add(130000, "河北", new int[] { 130100, 130200, 130300, 130600, 131000 },
				new String[] { "石家庄", "唐山", "秦皇岛", "保定", "廊坊" });
		add(140000, "山西", new int[] { 140100, 140200, 140400, 140700 },
				new String[] { "太原", "大同", "长治", "晋中" });
		add(150000, "内蒙古", new int[] { 150100, 150200, 150400, 150600 },
				new String[] { "呼和浩特", "包头", "赤峰", "鄂尔多斯" });
		add(210000, "辽宁", new int[] { 210100, 210200, 210300, 210600 },
				new String[] { "沈阳", "大连", "鞍山", "丹东" });
		add(220000, "吉林", new int[] { 220100, 220200, 220300, 222400 },
				new String[] { "长春", "吉林", "四平", "延边" });
		add(230000, "黑龙江", new int[] { 230100, 230200, 230600, 231000 },
				new String[] { "哈尔滨", "齐齐哈尔", "大庆", "牡丹江" });
		add(310000, "上海", new int[] { 310101, 310104, 310105, 310106, 310115 },
				new String[] { "黄浦区", "徐汇区", "长宁区", "静安区", "浦东新区" });
		add(320000, "江苏", new int[] { 320100, 320200, 320400, 320500, 320600, 321000 },
				new String[] { "南京", "无锡", "常州", "苏州", "南通", "扬州" });
		add(330000, "浙江", new int[] { 330100, 330200, 330300, 330400, 330600, 330700 },
				new String[] { "杭州", "宁波", "温州", "嘉兴", "绍兴", "金华" });
		add(340000, "安徽", new int[] { 340100, 340200, 340300, 341000 },
				new String[] { "合肥", "芜湖", "蚌埠", "黄山" });
		add(350000, "福建", new int[] { 350100, 350200, 350300, 350500, 350600 },
				new String[] { "福州", "厦门", "莆田", "泉州", "漳州" });
		add(360000, "江西", new int[] { 360100, 360200, 360400, 360700 },
				new String[] { "南昌", "景德镇", "九江", "赣州" });
		add(370000, "山东", new int[] { 370100, 370200, 370300, 370600, 370700, 371000 },
				new String[] { "济南", "青岛", "淄博", "烟台", "潍坊", "威海" });
		add(410000, "河南", new int[] { 410100, 410200, 410300, 410700, 411300 },
				new String[] { "郑州", "开封", "洛阳", "新乡", "南阳" });
		add(420000, "湖北", new int[] { 420100, 420200, 420500, 420600, 421000 },
				new String[] { "武汉", "黄石", "宜昌", "襄阳", "荆州" });
		add(430000, "湖南", new int[] { 430100, 430200, 430300, 430400, 430600, 430700 },
				new String[] { "长沙", "株洲", "湘潭", "衡阳", "岳阳", "常德" });
		add(440000, "广东", new int[] { 440100, 440300, 440400, 440500, 440600, 440700, 441300, 441900, 442000 },
				new String[] { "广州", "深圳", "珠海", "汕头", "佛山", "江门", "惠州", "东莞", "中山" });
		add(450000, "广西", new int[] { 450100, 450200, 450300, 450500 },
				new String[] { "南宁", "柳州", "桂林", "北海" });
		add(460000, "海南", new int[] { 460100, 460200 },
				new String[] { "海口", "三亚" });
		add(500000, "重庆", new int[] { 500101, 500103, 500105, 500106, 500112 },
				new String[] { "万州区", "渝中区", "江北区", "沙坪坝区", "渝北区" });
		add(510000, "四川", new int[] { 510100, 510300, 510600, 510700, 511100, 511300 },
				new String[] { "成都", "自贡", "德阳", "绵阳", "乐山", "南充" });
		add(520000, "贵州", new int[] { 520100, 520200, 520300, 520400 },
				new String[] { "贵阳", "六盘水", "遵义", "安顺" });
		add(530000, "云南", new int[] { 530100, 530300, 530400, 530700, 532900 },
				new String[] { "昆明", "曲靖", "玉溪", "丽江", "大理" });
		add(540000, "西藏", new int[] { 540100, 540200, 540400 },
				new String[] { "拉萨", "日喀则", "林芝" });
		add(610000, "陕西", new int[] { 610100, 610300, 610400, 610600, 610700 },
				new String[] { "西安", "宝鸡", "咸阳", "延安", "汉中" });
		add(620000, "甘肃", new int[] { 620100, 620200, 620500, 620900 },
				new String[] { "兰州", "嘉峪关", "天水", "酒泉" });
		add(630000, "青海", new int[] { 630100, 630200 },
				new String[] { "西宁", "海东" });
		add(640000, "宁夏", new int[] { 640100, 640200, 640300 },
				new String[] { "银川", "石嘴山", "吴忠" });
		add(650000, "新疆", new int[] { 650100, 650200, 653100 },
				new String[] { "乌鲁木齐", "克拉玛依", "喀什" });
		// These single-entry provinces reuse the province code as the city code, so a saved city
		// code equals the province code for these three.
		add(710000, "台湾", new int[] { 710000 }, new String[] { "台湾" });
		add(810000, "香港", new int[] { 810000 }, new String[] { "香港" });
		// A new province needs its code in locationCodes at the same position as its
		// R.array.locations entry, as well as an add call here.
		add(820000, "澳门", new int[] { 820000 }, new String[] { "澳门" });
	}

	/**
	 * Records one province: its name (none for a null name) and its cities in the given order.
	 */
	private static void add(int code, String name, int[] cityCodes, String[] cityNames) {
		// A null name leaves the province out of locationMap, so locationMap.get(0) is null while
		// cityMap still gets an entry for code 0.
		if (name != null) {
			locationMap.put(code, name);
		}
		// LinkedHashMap keeps insertion order; a plain HashMap would shuffle the cities when they
		// are listed.
		Map<Integer, String> cities = new LinkedHashMap<Integer, String>();
		// The loop is driven by cityCodes, so cityNames needs at least as many entries; extra
		// names are ignored, and a shorter array throws while the class is loading.
		for (int i = 0; i < cityCodes.length; i++) {
			// A repeated city code overwrites the earlier name but keeps its first position.
			cities.put(cityCodes[i], cityNames[i]);
		}
		// A province added twice replaces its earlier city map.
		cityMap.put(code, cities);
	}
}
