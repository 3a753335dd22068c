/*
 * Keeps a mutable parameter map for each instance, which setParameters replaces wholesale.
 */
package com.daltetra.dss.spark

trait ModelParameters {
  private var parameters: Map[String, Any] = Map()

  def setParameters(map: Map[String, Any]) {
    parameters = map
  }

  def getParameters = parameters
}
