/*
 * Unchecked exception that carries a read-only view of a data-center list.
 */
package com.apple.transporter.core.api;

import java.util.Collections;
import java.util.List;

/**
 * 所有数据中心都已用尽时引发的异常，携带原始数据中心列表（只读）。
 */
public class DataCentersExhaustedException extends RuntimeException {

    private static final long serialVersionUID = -6904616879940962023L;

    private final List<String> dataCenters;

    public DataCentersExhaustedException(String msg, List<String> originalList) {
        super(msg);
        // unmodifiableList wraps rather than copies, so later changes to the caller's list show
        // through; a null list makes this constructor throw.
        this.dataCenters = Collections.unmodifiableList(originalList);
    }

    public List<String> getDataCenters() {
        return dataCenters;
    }
}
