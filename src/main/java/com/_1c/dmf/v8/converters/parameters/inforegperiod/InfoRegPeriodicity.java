package com._1c.dmf.v8.converters.parameters.inforegperiod;

/**
 * Periodicity of an information register.
 */
public enum InfoRegPeriodicity {
  NON_PERIODICAL, SECOND, DAY, MONTH, QUARTER, YEAR, RECORDER_POS
}
