// Stand-in for xUtils 2's RequestParams: query-string and body parameters (strings or files).
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {
    public final List<String[]> queryParams = new ArrayList<String[]>();
    public final List<Object[]> bodyParams = new ArrayList<Object[]>();

    public void addQueryStringParameter(String name, String value) {
        queryParams.add(new String[]{name, value});
    }

    public void addBodyParameter(String name, String value) {
        bodyParams.add(new Object[]{name, value});
    }

    public void addBodyParameter(String name, File file) {
        bodyParams.add(new Object[]{name, file});
    }
}
