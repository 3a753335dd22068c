package com.daltetra.dip.spark

import org.apache.spark.sql._

/**
 * Blocks until the query stops, and rethrows the query's error if it failed.
 */
package object streamCompat {
  type DSSSparkSession = SparkSession
  type DSSStreamingQuery = org.apache.spark.sql.streaming.StreamingQuery
  type DSSDataStreamReader = org.apache.spark.sql.streaming.DataStreamReader

  def awaitTermination(q: DSSStreamingQuery): Unit = q.awaitTermination()
}
