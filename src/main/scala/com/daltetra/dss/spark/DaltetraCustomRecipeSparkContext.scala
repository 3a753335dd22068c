package com.daltetra.dss.spark

import java.io.File

/**
 * Custom recipe contexts expose inputs and outputs grouped by role, plus recipe and plugin
 * parameters.
 */
trait DaltetraCustomRecipeSparkContext extends DaltetraSparkContext {
  /**
   * Recipe inputs, by role
   */
  val inputsByRole : Map[String, List[FlowInput]]
  /**
   * Recipe outputs, by role
   */
  val outputsByRole : Map[String, List[FlowOutput]]
  /**
   * User-specified recipe configuration parameters
   */
  val recipeParams : Map[String, Any]
  /**
   * User-specified plugin configuration parameters
   */
  val pluginParams : Map[String, Any]
  /**
   * Root of plugin resource folder
   */
  val pluginResourceFolder : File
}
