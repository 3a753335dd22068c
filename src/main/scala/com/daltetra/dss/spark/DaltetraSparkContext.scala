package com.daltetra.dss.spark

import org.apache.spark.SparkContext
import org.apache.spark.SparkConf
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.SparkSession
import com.daltetra.dip.spark.streamCompat.DSSStreamingQuery
import java.io.InputStream
import java.io.File

trait DaltetraSparkContext {

  /**
   * Defaults to null unless an implementation overrides it. The managed folder methods read this
   * at each call for their default projectKey, so they pass null when it is not set.
   */
  val projectKey: String = null
  val flowVariables: Map[String, Any] = Map.empty
  val customVariables: Map[String, Any] = Map.empty

  /** List the partitions of a dataset */
  def listDatasetPartitions(datasetSmartName: String): Array[String]

  /** Accepts either a SparkSession or a SQLContext and returns the SparkSession */
  def asSparkSession(ctx: Any): SparkSession = ctx match {
    case sparkSession: SparkSession => sparkSession
    case sqlContext: SQLContext => sqlContext.sparkSession
    // Null also ends up here, because type patterns never match null.
    case _ => throw new IllegalArgumentException("Context must be a SparkSession or a SQLContext")
  }

  /** Get a SparkSQL dataframe for a DSS dataset, optionally picking a subset of partitions or columns */
  def getDataFrame(ctx: Any, datasetSmartName: String, partitions: Option[List[String]] = None, columnNames: List[String] = null, filterExpression: String = null): DataFrame = {
    val sparkSession = asSparkSession(ctx);
    // None becomes null, which is the same as the default of internalGetDataFrame.
    internalGetDataFrame(sparkSession, datasetSmartName, partitions.orNull, columnNames, filterExpression)
  }

  /** Get a Spark structured streaming logical plan for the given streaming endpoint */
  def getStream(streamingEndpointRef: String): DataFrame

  private[daltetra] def internalGetDataFrame(sparkSession: SparkSession, datasetSmartName: String, partitions: List[String] = null, columnNames: List[String] = null, filterExpression: String = null): DataFrame

  /** Saves a DataFrame to a DSS dataset */
  def save(datasetSmartName: String, df: DataFrame, targetPartition: Option[String] = None, writeMode: Option[WriteMode.WriteMode] = None, writeSchema: Boolean = true) = {
    // The schema is written before the data, so if writing the schema throws, nothing is saved.
    if (writeSchema) this.writeSchema(datasetSmartName, df)
    // With no write mode given, the dataset is overwritten.
    internalSave(datasetSmartName, df, targetPartition.orNull, writeMode.getOrElse(WriteMode.Overwrite))
  }

  /** Starts a Spark structured streaming query from the given dataframe to a DSS dataset */
  def saveStreamingQueryToDataset(datasetSmartName: String, df: DataFrame, writeSchema: Boolean = true, outputMode: String = "append"): DSSStreamingQuery = {
    if (writeSchema) this.writeSchema(datasetSmartName, df)
    internalSaveStreaming(datasetSmartName, df, outputMode)
  }

  /** Starts a Spark structured streaming query from the given dataframe to a DSS streaming endpoint */
  def saveStreamingQueryToStreamingEndpoint(streamingEndpointRef: String, df: DataFrame, writeSchema: Boolean = true, outputMode: String = "append", useRaw: Boolean = false): DSSStreamingQuery = {
    if (writeSchema) this.writeStreamingEndpointSchema(streamingEndpointRef, df)
    internalSaveStreamingToStreamingEndpoint(streamingEndpointRef, df, outputMode, useRaw)
  }

  private[daltetra] def internalSave(datasetSmartName: String, df: DataFrame, targetPartition: String = null, writeMode: WriteMode.WriteMode = WriteMode.Overwrite): Unit
  private[daltetra] def internalSaveStreaming(datasetSmartName: String, df: DataFrame, outputMode: String): DSSStreamingQuery
  private[daltetra] def internalSaveStreamingToStreamingEndpoint(streamingEndpointRef: String, df: DataFrame, outputMode: String, useRaw: Boolean): DSSStreamingQuery
  
  /** Writes the given Spark schema as the schema of a DSS dataset */
  def writeSchema(datasetSmartName: String, schema: StructType): Unit
  def writeSchema(datasetSmartName: String, df: DataFrame): Unit = {
    writeSchema(datasetSmartName, df.schema)
  }

  /** Writes the given Spark schema as the schema of a DSS streaming endpoint */
  def writeStreamingEndpointSchema(streamingEndpointRef: String, schema: StructType): Unit
  def writeStreamingEndpointSchema(streamingEndpointRef: String, df: DataFrame): Unit = {
    writeStreamingEndpointSchema(streamingEndpointRef, df.schema)
  }

  /** Gets the onDisk root of a managed folder */
  def getManagedFolderRoot(managedFolderId: String, projectKey: String = this.projectKey): File

  /** List the partitions in a DSS managed folder */
  def listManagedFolderPartitions(managedFolderId: String, projectKey: String = this.projectKey): Array[String]
  
  /** List paths in a partition of a DSS managed folder */
  def listManagedFolderPartitionPaths(managedFolderId: String, projectKey: String = this.projectKey, partition: String): Array[String]

  /** Delete the content of a managed folder */
  def clearManagedFolder(managedFolderId: String, projectKey: String = this.projectKey): Unit
  
  /** Delete a partition of a managed folder */
  def clearManagedFolderPartition(managedFolderId: String, projectKey: String = this.projectKey, partition: String): Unit

  /** Delete a path in a partition of a managed folder */
  def clearManagedFolderPath(managedFolderId: String, projectKey: String = this.projectKey, path: String): Unit
  
  /** Retrieves information about a managed folder (id, name, type, ...)*/
  def getManagedFolderInfo(managedFolderId: String, projectKey: String = this.projectKey): ManagedFolderInfo
  
  /** Get details of a file in a managed folder */
  def getManagedFolderPathDetails(managedFolderId: String, projectKey: String = this.projectKey, path: String): FSBrowsePath
  
  /** Get a file from a managed folder */
  def getManagedFolderDownloadStream(managedFolderId: String, projectKey: String = this.projectKey, path: String): InputStream
  
  /** Uploads data to a path in a managed folder */
  def uploadManagedFolderPathData(managedFolderId: String, projectKey: String = this.projectKey, path: String, data: InputStream): Unit

}

object DaltetraSparkContext {

  private var context: DaltetraSparkContext = null
  private var sc: SparkContext = null

  /** Get the current DaltetraSparkContext and attach it to the provided SparkContext */
  def getContext(sc: SparkContext): DaltetraSparkContext = {
    // The SparkContext is stored and sent to listeners before the context check, so listeners
    // receive it even when this call then throws.
    this.sc = sc
    listeners.foreach(_.gotSparkContext(this.sc))
    if (context != null) {
      context
    } else {
      throw new IllegalStateException("Daltetra Spark Context has not been initialized")
    }
  }

  /**
   * Each call builds a new SparkConf, which also loads any spark.* JVM system properties.
   */
  def buildSparkConf(): SparkConf = {
    new SparkConf()
  }

  private var listeners: List[DaltetraSparkContextListener] = List.empty;
  /**
   * Only one context may be set at a time. Call resetContext first to install another, or this
   * throws IllegalStateException.
   */
  private[daltetra] def setContext(context: DaltetraSparkContext) = {
    if (this.context != null) {
      throw new IllegalStateException("Daltetra Spark Context has already been initialized")
    }
    this.context = context;
    // Listeners are told only at the moment the context is set. A listener added afterwards never
    // gets gotContext for the current context.
    this.listeners.foreach(_.gotContext(this.context))
  }
  private[daltetra] def resetContext(): Unit = {
    this.context = null;
  }
  private[daltetra] def sparkContext = sc
  private[daltetra] def addListener(listener: DaltetraSparkContextListener) = {
    // New listeners are prepended, so they are notified in reverse order of registration.
    listeners = listener :: listeners
  }
}

case class FlowInput(fullName: String, smartName: String, kind: FlowComputableType.FlowComputableType, partitions: List[String], label: String, role: String)
case class FlowOutput(fullName: String, smartName: String, kind: FlowComputableType.FlowComputableType, partition: String, label: String, role: String, writeMode: WriteMode.WriteMode)

object FlowComputableType extends Enumeration {
  type FlowComputableType = Value
  /**
   * These strings are what toString returns and what withName looks up.
   */
  val Dataset = Value("DATASET")
  val SavedModel = Value("SAVED_MODEL")
  val ManagedFolder = Value("MANAGED_FOLDER")
  val StreamingEndpoint = Value("STREAMING_ENDPOINT")
}

object WriteMode extends Enumeration {
  type WriteMode = Value
  val Overwrite = Value("OVERWRITE")
  val Append = Value("APPEND")
  /**
   * true gives Append and false gives Overwrite.
   */
  def forAppend(appendMode: Boolean) = appendMode match {
    case true => Append
    case false => Overwrite
  }
}

case class ManagedFolderInfo(projectKey: String, id: String, name: String, directoryBasedPartitioning: Boolean, fsType: String, path: String, accessInfo: Map[String, String])
/**
 * Children nest the same type, so a listing can form a tree.
 */
case class FSBrowsePath(truncated: Boolean, name: String, fullPath: String, pathElts: List[String], exists: Boolean, directory: Boolean, size: Long, children: List[FSBrowsePath])

private[daltetra] trait DaltetraSparkContextListener {
  /**
   * Both hooks default to no-ops, so a listener overrides only the events it needs.
   */
  def gotContext(context: DaltetraSparkContext) = {}
  def gotSparkContext(sc: SparkContext) = {}
}
