/*
 * Holds one bus's position and state in public fields; calculateStation derives the station it is
 * heading for, and clone gives a shallow copy through Object.clone.
 */
package com.misator.bobantang;

/**这是一个Bus对象 */
public class Bus implements Cloneable{
	//公车名字
		public String name;
		//公车坐标
		public Float latitude;
		public Float longitude;
		//公车方向，指示公车行驶方向，true：to_the_start；false:to_the_end
		public static final boolean TO_THE_START = true;
		public static final boolean TO_THE_END = false;
		public boolean direction;
		//到达下个站点的时间
		public long time;
		//是否暂时停车
		public boolean stop;
		//站名
		public String station;
		//站点序号
		public int stationIndex;
		//距下个站点的距离占站点间隔距离的百分比
		public float percent;
		//是否飞驰
		public boolean fly;
			
		
		/** 计算下一站点 */
		public int calculateStation(){
			int toNextStation = 0;
			// Example: stationIndex 5 with percent 0.3 gives 4 when direction is TO_THE_START and
			// 6 otherwise; percent 0 or 0.5 keeps 5, and a result outside 1..11, such as 12, falls
			// back to the current index.
			if (percent == 0 || percent == 0.5) {
				return stationIndex;
			}else 	toNextStation = stationIndex +(direction ? -1:1);
			if (toNextStation > 11 || toNextStation < 1) {
				toNextStation = stationIndex;
			}
			return toNextStation;
		}
		
		/** 回传本对象的复制品 */
		public Bus clone(){
			Bus b = null;
	    	try {
				b=(Bus)super.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			return b;
		}
};
