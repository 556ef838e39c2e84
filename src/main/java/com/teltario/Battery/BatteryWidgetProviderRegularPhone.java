/*
 * Regular phone widget provider using BatteryWidgetProviderEX behavior with no overrides.
 */
package com.teltario.Battery;

public class BatteryWidgetProviderRegularPhone extends BatteryWidgetProviderEX {
}
