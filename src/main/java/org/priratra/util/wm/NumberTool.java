package org.priratra.util.wm;

import org.webmacro.Context;
import org.webmacro.ContextTool;
import org.webmacro.PropertyException;

/**
 * Utility for assisting in manipulating <code>Number</code> objects, especially
 * those that originate from a <code>ResultSetIterator</code> when using the
 * {@link ResultSetIteratorTool}.
 */
public class NumberTool implements ContextTool
  {
  private static final NumberTool _instance = new NumberTool();

  public static NumberTool getInstance()
    {
    return _instance;
    }

  public static byte byteValue(Number num)
    {
    return num.byteValue();
    }

  public static double doubleValue(Number num)
    {
    return num.doubleValue();
    }

  public static float floatValue(Number num)
    {
    return num.floatValue();
    }

  public static int intValue(Number num)
    {
    return num.intValue();
    }

  public static int parseInt(String numString)
    {
    return Integer.parseInt(numString);
    }

  public static long longValue(Number num)
    {
    return num.longValue();
    }

  public static long parseLong(String numString)
    {
    return Long.parseLong(numString);
    }

  public static short shortValue(Number num)
    {
    return num.shortValue();
    }

  /**
   * Does nothing.
   *
   * @param destroyMe
   */
  public void destroy(Object destroyMe)
    {
    }

  /**
   * Returns the shared <code>NumberTool</code> instance.
   */
  public Object init(Context ctx) throws PropertyException
    {
    return getInstance();
    }
  }
