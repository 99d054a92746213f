/*
 * Enum with exactly two constants, for ascending and descending order.
 */
package com.zenronix.uda.core;

/**
 * 排序方向：升序或降序
 */
public enum Sort {
	ASC, DESC
}
