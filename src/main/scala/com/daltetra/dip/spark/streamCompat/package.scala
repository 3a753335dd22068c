/*
 * Gives Spark's session and streaming types DSS aliases.
 */
package com.daltetra.dip.spark

import org.apache.spark.sql._

package object streamCompat {
  type DSSSparkSession = SparkSession
  type DSSStreamingQuery = org.apache.spark.sql.streaming.StreamingQuery
  type DSSDataStreamReader = org.apache.spark.sql.streaming.DataStreamReader

  /**
   * Blocks until the query stops, and throws if the query failed.
   */
  def awaitTermination(q: DSSStreamingQuery): Unit = q.awaitTermination()
}
