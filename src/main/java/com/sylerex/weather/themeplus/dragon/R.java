package com.sylerex.weather.themeplus.dragon;

public final class R {

    public static final class attr {
    }

    public static final class bool {
        public static final int defaultShowImageBar = 2131034112;
        public static final int mapShowImageBar = 2131034113;
    }

    public static final class color {
        public static final int defaultCityCountColor = 2131099650;
        public static final int defaultCityCountShadowColor = 2131099651;
        public static final int defaultTextShadowColor = 2131099648;
        public static final int mapCityCountColor = 2131099652;
        public static final int mapCityCountShadowColor = 2131099653;
        public static final int mapTextShadowColor = 2131099649;
        public static final int transparent = 2131099654;
    }

    public static final class drawable {
        public static final int bgt_w_launcher = 2130837504;
        public static final int bgt_w_launcher32x32 = 2130837505;
        public static final int cloudy_day = 2130837506;
        public static final int cloudy_night = 2130837507;
        public static final int forecast_cloudy_day = 2130837508;
        public static final int forecast_cloudy_night = 2130837509;
        public static final int forecast_partly_day = 2130837510;
        public static final int forecast_partly_night = 2130837511;
        public static final int forecast_rainy_day = 2130837512;
        public static final int forecast_rainy_night = 2130837513;
        public static final int forecast_snow_day = 2130837514;
        public static final int forecast_snow_night = 2130837515;
        public static final int forecast_sunny_day = 2130837516;
        public static final int forecast_sunny_night = 2130837517;
        public static final int forecast_thunder_day = 2130837518;
        public static final int forecast_thunder_night = 2130837519;
        public static final int logo_cloudy = 2130837520;
        public static final int logo_cold = 2130837521;
        public static final int logo_hot = 2130837522;
        public static final int logo_partly = 2130837523;
        public static final int logo_rainy = 2130837524;
        public static final int logo_snow = 2130837525;
        public static final int logo_stormy = 2130837526;
        public static final int logo_sunny = 2130837527;
        public static final int logo_windy = 2130837528;
        public static final int partly_day = 2130837529;
        public static final int partly_night = 2130837530;
        public static final int rainy_day = 2130837531;
        public static final int rainy_night = 2130837532;
        public static final int snow_day = 2130837533;
        public static final int snow_night = 2130837534;
        public static final int sunny_day = 2130837535;
        public static final int sunny_night = 2130837536;
        public static final int theme_icon = 2130837537;
        public static final int thunder_day = 2130837538;
        public static final int thunder_night = 2130837539;
    }

    public static final class layout {
        public static final int main = 2130903040;
    }

    public static final class raw {
        public static final int clear = 2130968576;
        public static final int cloudy = 2130968577;
        public static final int partly = 2130968578;
        public static final int rainy = 2130968579;
        public static final int snow = 2130968580;
        public static final int storm = 2130968581;
    }

    public static final class string {
        public static final int app_name = 2131165184;
        public static final int button_install = 2131165189;
        public static final int button_uninstall = 2131165190;
        public static final int description = 2131165188;
        public static final int install_main = 2131165187;
        public static final int theme_description = 2131165185;
        public static final int version_number = 2131165186;
    }

    public static final class style {
        public static final int ThemeTransparent = 2131230724;
        public static final int defaultBoldTextStyle = 2131230722;
        public static final int defaultTextStyle = 2131230720;
        public static final int mapBoldTextStyle = 2131230723;
        public static final int mapTextStyle = 2131230721;
    }
}
