package net.bradalin.android.timeago;

public final class R {
  public static final class string {
    public static final int time_ago_day = 2131624211;
    public static final int time_ago_hour = 2131624212;
    public static final int time_ago_minute = 2131624213;
    public static final int time_ago_month = 2131624214;
    public static final int time_ago_prefix = 2131624215;
    public static final int time_ago_seconds = 2131624216;
    public static final int time_ago_suffix = 2131624217;
    public static final int time_ago_year = 2131624218;
  }
  public static final class plurals {
    public static final int time_ago_days = 2131558404;
    public static final int time_ago_hours = 2131558405;
    public static final int time_ago_minutes = 2131558406;
    public static final int time_ago_months = 2131558407;
    public static final int time_ago_years = 2131558408;
  }
}
