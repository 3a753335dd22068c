/*
 * Serves a custom recipe context from plain local directories under dataDir. Datasets and
 * streaming endpoints each get a folder holding a "schema" DDL file and a "data" folder of JSON
 * files. Managed folders are ordinary directories under managed_folders. Every reader takes its
 * schema from the schema file instead of inferring it, so that file must exist before a read or a
 * stream starts. Smart names containing a dot resolve into another project's folder.
 */
package com.daltetra.dss.spark

import java.io.File
import java.io.InputStream
import scala.collection.JavaConverters._
import org.apache.commons.io.FileUtils
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types.StructType
import com.daltetra.dip.spark.streamCompat.DSSStreamingQuery

/**
 * A custom recipe context over a local data folder, which holds datasets, streaming endpoints
 * and managed folders under `<dataDir>/<PROJECTKEY>/`.
 */
class LocalDaltetraSparkContext(dataDir: File, override val projectKey: String,
    val inputsByRole: Map[String, List[FlowInput]], val outputsByRole: Map[String, List[FlowOutput]],
    val recipeParams: Map[String, Any], val pluginParams: Map[String, Any], val pluginResourceFolder: File,
    override val flowVariables: Map[String, Any], override val customVariables: Map[String, Any]) extends DaltetraCustomRecipeSparkContext {

  /** The folder of a dataset or streaming endpoint; `OTHERKEY.name` is in project OTHERKEY */
  private def folder(kind: String, smartName: String): File = smartName.indexOf('.') match {
    // With projectKey P, "a" maps to dataDir/P/datasets/a.
    case -1 => new File(dataDir, s"$projectKey/$kind/$smartName")
    // Only the first dot splits: "OTHER.a" maps to dataDir/OTHER/datasets/a.
    case i => new File(dataDir, s"${smartName.take(i)}/$kind/${smartName.drop(i + 1)}")
  }
  private def dataset(smartName: String) = folder("datasets", smartName)
  private def endpoint(smartName: String) = folder("streaming_endpoints", smartName)
  private def data(folder: File) = new File(folder, "data")

  private def readSchema(folder: File) = StructType.fromDDL(FileUtils.readFileToString(new File(folder, "schema"), "UTF-8"))
  private def writeSchema(folder: File, schema: StructType): Unit = FileUtils.write(new File(folder, "schema"), schema.toDDL, "UTF-8")

  private def subfolders(folder: File): Array[String] =
    // listFiles returns null for a missing folder, so a dataset never written lists as empty.
    // Names are sorted for stable order.
    Option(folder.listFiles).getOrElse(Array.empty[File]).filter(_.isDirectory).map(_.getName).sorted

  def listDatasetPartitions(datasetSmartName: String): Array[String] =
    // Partitions are the data folder's subdirectories, minus names starting with "_" or ".".
    subfolders(data(dataset(datasetSmartName))).filterNot(n => n.startsWith("_") || n.startsWith("."))

  private[daltetra] def internalGetDataFrame(sparkSession: SparkSession, datasetSmartName: String, partitions: List[String], columnNames: List[String], filterExpression: String): DataFrame = {
    val folder = dataset(datasetSmartName)
    // Null partitions read the whole data folder; otherwise only the listed partition subfolders
    // are read.
    val paths = Option(partitions).map(_.map(new File(data(folder), _))).getOrElse(List(data(folder)))
    // recursiveFileLookup lets a read of the whole data folder pick up the JSON files inside
    // partition subfolders.
    var df = sparkSession.read.option("recursiveFileLookup", "true").schema(readSchema(folder)).json(paths.map(_.getPath): _*)
    // Filtering before selecting lets the expression use columns that are not selected, such as
    // filtering on n while keeping only name.
    if (filterExpression != null) df = df.filter(filterExpression)
    if (columnNames != null) df = df.select(columnNames.head, columnNames.tail: _*)
    df
  }

  private[daltetra] def internalSave(datasetSmartName: String, df: DataFrame, targetPartition: String, writeMode: WriteMode.WriteMode): Unit = {
    val data = this.data(dataset(datasetSmartName))
    // Any mode other than Append replaces the target. With no partition, the target is the whole
    // data folder, partitions included.
    df.write.mode(if (writeMode == WriteMode.Append) "append" else "overwrite").json(Option(targetPartition).fold(data)(new File(data, _)).getPath)
  }

  def writeSchema(datasetSmartName: String, schema: StructType): Unit = writeSchema(dataset(datasetSmartName), schema)

  def writeStreamingEndpointSchema(streamingEndpointRef: String, schema: StructType): Unit = writeSchema(endpoint(streamingEndpointRef), schema)

  def getStream(streamingEndpointRef: String): DataFrame = {
    val folder = endpoint(streamingEndpointRef)
    // getOrCreate reuses the active session. The stream tails the endpoint's data folder with the
    // schema from its schema file.
    SparkSession.builder.getOrCreate().readStream.schema(readSchema(folder)).json(data(folder).getPath)
  }

  private def startStream(folder: File, df: DataFrame, outputMode: String, format: String): DSSStreamingQuery =
    df.writeStream.outputMode(outputMode).format(format)
      .option("checkpointLocation", new File(folder, "checkpoint").getPath).start(data(folder).getPath)

  private[daltetra] def internalSaveStreaming(datasetSmartName: String, df: DataFrame, outputMode: String): DSSStreamingQuery =
    startStream(dataset(datasetSmartName), df, outputMode, "json")

  private[daltetra] def internalSaveStreamingToStreamingEndpoint(streamingEndpointRef: String, df: DataFrame, outputMode: String, useRaw: Boolean): DSSStreamingQuery =
    // Spark's text sink needs a single string column, so raw output must be narrowed to one column
    // first.
    startStream(endpoint(streamingEndpointRef), df, outputMode, if (useRaw) "text" else "json")

  /**
   * The projectKey parameter, not the context's own, picks the project. mkdirs runs on every call,
   * so later listing, upload or clearing finds the root present.
   */
  def getManagedFolderRoot(managedFolderId: String, projectKey: String): File = {
    val root = new File(dataDir, s"$projectKey/managed_folders/$managedFolderId")
    root.mkdirs()
    root
  }

  def listManagedFolderPartitions(managedFolderId: String, projectKey: String): Array[String] =
    // Partitions are the root's immediate subdirectories, sorted by name.
    subfolders(getManagedFolderRoot(managedFolderId, projectKey))

  def listManagedFolderPartitionPaths(managedFolderId: String, projectKey: String, partition: String): Array[String] = {
    val root = getManagedFolderRoot(managedFolderId, projectKey)
    // A null partition lists the whole root. Files are listed recursively, with no extension
    // filter.
    val files = FileUtils.listFiles(Option(partition).fold(root)(new File(root, _)), null, true).asScala
    // Paths are relative to the root with a leading slash, e.g. "/p1/a.txt", sorted as strings.
    files.map(file => "/" + root.toPath.relativize(file.toPath)).toArray.sorted
  }

  def clearManagedFolder(managedFolderId: String, projectKey: String): Unit =
    // cleanDirectory deletes everything below the root but keeps the root itself.
    FileUtils.cleanDirectory(getManagedFolderRoot(managedFolderId, projectKey))

  def clearManagedFolderPartition(managedFolderId: String, projectKey: String, partition: String): Unit =
    // A partition is simply a path under the root.
    clearManagedFolderPath(managedFolderId, projectKey, partition)

  def clearManagedFolderPath(managedFolderId: String, projectKey: String, path: String): Unit =
    // java.io.File joins a leading-slash child under the parent, so "/p1/sub" resolves inside the
    // root. forceDelete removes a file or a whole tree.
    FileUtils.forceDelete(new File(getManagedFolderRoot(managedFolderId, projectKey), path))

  def getManagedFolderInfo(managedFolderId: String, projectKey: String): ManagedFolderInfo =
    // The folder id doubles as its name.
    ManagedFolderInfo(projectKey, managedFolderId, managedFolderId, true, "Filesystem", getManagedFolderRoot(managedFolderId, projectKey).getPath, Map.empty)

  def getManagedFolderPathDetails(managedFolderId: String, projectKey: String, path: String): FSBrowsePath =
    browse(getManagedFolderRoot(managedFolderId, projectKey), path)

  private def browse(root: File, path: String): FSBrowsePath = {
    val file = new File(root, path)
    // "/p1/sub" gives elements List("p1", "sub") and the name "sub"; "/" gives no elements and an
    // empty name.
    val pathElts = path.split('/').filter(_.nonEmpty).toList
    val children = Option(file.listFiles).getOrElse(Array.empty[File]).map(_.getName).sorted
      .map(name => browse(root, path.stripSuffix("/") + "/" + name)).toList
    // Directories and missing paths report size 0, and a missing path has no children.
    FSBrowsePath(false, pathElts.lastOption.getOrElse(""), path, pathElts, file.exists, file.isDirectory, if (file.isFile) file.length else 0L, children)
  }

  def getManagedFolderDownloadStream(managedFolderId: String, projectKey: String, path: String): InputStream =
    FileUtils.openInputStream(new File(getManagedFolderRoot(managedFolderId, projectKey), path))

  def uploadManagedFolderPathData(managedFolderId: String, projectKey: String, path: String, data: InputStream): Unit =
    // Existing files are overwritten, and missing parent directories are created.
    FileUtils.copyInputStreamToFile(data, new File(getManagedFolderRoot(managedFolderId, projectKey), path))
}
