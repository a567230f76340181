// Stand-in for the TBS analytics control types.
package com.taobao.statistic;

public enum CT {
    Button
}
