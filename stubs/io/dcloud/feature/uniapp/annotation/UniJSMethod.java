// Stand-in for the uni-app host SDK's mark on the module methods that a page may call.
package io.dcloud.feature.uniapp.annotation;

public @interface UniJSMethod {
}
