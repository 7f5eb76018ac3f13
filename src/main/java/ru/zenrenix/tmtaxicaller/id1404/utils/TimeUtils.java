package ru.zenrenix.tmtaxicaller.id1404.utils;

import android.content.Context;

import java.util.Date;

import ru.zenrenix.tmtaxicaller.id1404.db.LocalDb;
import ru.zenrenix.tmtaxicaller.id1404.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.id1404.wrap.CrewCache;
import ru.zenrenix.tmtaxicaller.id1404.wrap.NewsProvider;
import ru.zenrenix.tmtaxicaller.id1404.wrap.OfficeInfoCache;
import ru.zenrenix.tmtaxicaller.id1404.wrap.OptionsCache;
import ru.zenrenix.tmtaxicaller.id1404.wrap.OrdersLoader;

public class TimeUtils {

    /**
     * Server time minus local time, in ms. Until the server replies it stays 0, so both
     * conversions return the same instant.
     */
    private static volatile long mTimeDifference = 0;

    public static volatile Date mLastCacheRefreshTime = new Date();

    /**
     * Инициализация утилитки времени на опросе времени с сервера
     */
    public static void init(Context context){
        ApiWrapper.getServerTime(context, new ApiWrapper.ServerTimeListener() {
            @Override
            public void onResult(Date serverTime) {
                Date currentLocalTime = new Date();
                mTimeDifference = serverTime.getTime() - currentLocalTime.getTime();
            }
        });
    }

    /**
     * Переводит в серверное время
     * @param date - локальное время
     * @return - полученное серверное время
     */
    public static Date convertLocalTimeToServer(Date date){
        // Inverse of convertServerTimeToLocal. With a difference of +60000, local 12:00:00 becomes
        // server 12:01:00.
        return new Date(date.getTime() + mTimeDifference);
    }

    /**
     * Переводит серверное время в клиентское
     *
     * @param date - серверное время
     * @return - полученное клиентское время
     */
    public static Date convertServerTimeToLocal(Date date){
        return new Date(date.getTime() - mTimeDifference);
    }

    /**
     * Инициализация всех кешов и прочих инструментов с сервера
     * @param context - Контекст
     */
    public static void initTools(Context context) {
        TimeUtils.init(context);
        OfficeInfoCache.instance(context).refresh();
        NewsProvider.instance(context).refresh();
        OrdersLoader.instance(context).load();
        CrewCache.instance(context).refresh();
        OptionsCache.instance(context).refresh();
        LocalDb.checkLoad(context);

        // checkCacheRefreshByTime measures elapsed time from this moment.
        mLastCacheRefreshTime = new Date();
    }

    /**
     * Проверка времени последнего обновления кэша
     * @param context - Контекст
     */
    public static void checkCacheRefreshByTime(Context context) {
        Date currentDate = new Date();
        // Integer division counts whole days, so a refresh happens only after 48 hours. For
        // example, 47 hours gives 1 and no refresh.
        long diffTime = (currentDate.getTime() - mLastCacheRefreshTime.getTime()) / (24 * DateTimeUtils.SECS_PER_HOUR * DateTimeUtils.MSECS_PER_SECOND);
        if (diffTime >= 2)
            initTools(context);
    }
}
