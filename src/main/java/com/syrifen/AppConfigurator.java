/*
 * Initializes AppConfig with the application, then stores default settings as strings, such as
 * ports "3001" for HTTP and "443" for HTTPS, plus city, host, header version and service id.
 */
package com.syrifen;

import android.app.Application;

import com.application.AppConfig;

public class AppConfigurator {
    /**
     * 应用默认配置
     *
     * @param application
     */
    static void configure(Application application) {
        AppConfig.init(application);

        AppConfig.put("DefaultCityId", "220200");
        AppConfig.put("HeaderVersion", "2");
        AppConfig.put("Host", "mapp.example");
        AppConfig.put("http_port", String.valueOf(3001));
        AppConfig.put("https_port", String.valueOf(443));
        AppConfig.put("ServiceId", "A102");
    }
}
