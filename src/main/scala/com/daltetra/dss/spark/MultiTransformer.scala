/*
 * Declares a Serializable contract that maps named input DataFrames to named output DataFrames,
 * given the Spark contexts.
 */
package com.daltetra.dss.spark

import org.apache.spark.sql._

trait MultiTransformer extends Serializable {
  def transform(inputDatasets: Map[String, DataFrame], sparkContext: org.apache.spark.SparkContext, sqlContext: org.apache.spark.sql.SQLContext, dkuContext: DaltetraSparkContext): Map[String, DataFrame]
}
