/*
 * Drives DaltetraRecipeRunner.main with configs written into a temporary folder, then checks the
 * context it built through that context's dataset, streaming and managed folder methods.
 * runFreeCode names FreeCodeRecipe, whose main stores the context it got and its arguments, so
 * each test can reach them afterwards. dataDir is "data", resolved beside recipe.json, so every
 * file a test writes lands under the temporary root. The registered context is reset after each
 * test, since registering a second one while one is set fails.
 */
package com.daltetra.dss.spark

import java.io._
import org.apache.commons.io._
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.streaming.MemoryStream
import org.apache.spark.sql.streaming.StreamingQueryException
import org.junit._
import org.junit.Assert._
import org.junit.rules.TemporaryFolder
import com.daltetra.dip.spark.streamCompat
import example.FreeCodeRecipe

class DaltetraRecipeRunnerTest {
  val folder = new TemporaryFolder
  /**
   * JUnit needs the rule as a public member, so this method exposes the field; the folder is fresh
   * for each test.
   */
  @Rule def tmp = folder
  /**
   * Being lazy, the session is first built by whichever code needs it first; later getOrCreate
   * calls then share it.
   */
  lazy val spark = SparkSession.builder.config(DaltetraSparkContext.buildSparkConf()).getOrCreate()
  import spark.implicits._

  /**
   * Without this reset, the next test's runner would fail when it registers its context.
   */
  @After def reset(): Unit = DaltetraSparkContext.resetContext()

  /** Runs example.FreeCodeRecipe in project P with more config keys, and returns the context its main got */
  def runFreeCode(keys: String, args: String*): DaltetraCustomRecipeSparkContext = {
    val config = folder.newFile("recipe.json")
    // Extra keys must start with a comma, since they are spliced into the JSON object.
    FileUtils.write(config, s"""{"projectKey": "P", "dataDir": "data", "recipe": "example.FreeCodeRecipe" $keys}""", "UTF-8")
    DaltetraRecipeRunner.main(config.getPath +: args.toArray)
    FreeCodeRecipe.context.asInstanceOf[DaltetraCustomRecipeSparkContext]
  }

  @Test def runsTheExampleMultiTransformer(): Unit = {
    FileUtils.copyDirectory(new File("example"), folder.getRoot)
    // The config is the copied recipe.json in the temporary root, so its relative paths resolve
    // there.
    DaltetraRecipeRunner.main(Array(new File(folder.getRoot, "recipe.json").getPath))
    val adults = DaltetraSparkContext.getContext(spark.sparkContext).getDataFrame(spark, "adults")
    assertEquals("name STRING,age INT", adults.schema.toDDL)
    assertEquals(List("Ada", "Eve"), adults.as[(String, Int)].collect.map(_._1).toList.sorted)
  }

  @Test def runsAFreeCodeRecipeWithItsConfig(): Unit = {
    // No context is registered before the runner has run.
    assertThrows(classOf[IllegalStateException], () => DaltetraSparkContext.getContext(spark.sparkContext))
    val context = runFreeCode(""", "pluginResourceFolder": "res", "recipeParams": {"n": 1}, "flowVariables": {"v": "x"},
      "inputs": [{"role": "in", "ref": "OTHER.a", "partitions": ["p1"]}],
      "outputs": [{"role": "out", "ref": "b", "type": "MANAGED_FOLDER", "appendMode": true}]""", "arg")
    assertEquals((List("arg"), "P"), (FreeCodeRecipe.args.toList, context.projectKey))
    assertEquals(Map("in" -> List(FlowInput("OTHER.a", "OTHER.a", FlowComputableType.Dataset, List("p1"), "OTHER.a", "in"))), context.inputsByRole)
    // "b" is expanded to the full name "P.b" while its smart name stays "b". No partition gives
    // null, and appendMode true gives Append.
    assertEquals(Map("out" -> List(FlowOutput("P.b", "b", FlowComputableType.ManagedFolder, null, "b", "out", WriteMode.Append))), context.outputsByRole)
    assertEquals((Map("n" -> 1), Map("v" -> "x")), (context.recipeParams, context.flowVariables))
    assertEquals(new File(folder.getRoot, "res"), context.pluginResourceFolder)
    // A context is already registered, so registering again is rejected.
    assertThrows(classOf[IllegalStateException], () => DaltetraSparkContext.setContext(context))
  }

  @Test def savesAndReadsDatasetPartitions(): Unit = {
    val context = runFreeCode("")
    val rows = Seq(("a", 1), ("b", 2)).toDF("name", "n")
    // Counts: p1 gets 2 rows and then 2 appended, making 4.
    context.save("d", rows, Some("p1"))
    context.save("d", rows, Some("p1"), Some(WriteMode.Append))
    context.save("d", rows, Some("p2"))
    // p2 is overwritten down to 1 row, so d totals 5. Filtering p1 on n = 1 keeps the 2 rows of
    // "a".
    context.save("d", rows.limit(1), Some("p2"))
    // The dotted name writes into the OTHER project's datasets.
    context.save("OTHER.d", rows.select("name"))
    assertEquals(List("p1", "p2"), context.listDatasetPartitions("d").toList)
    val df = context.getDataFrame(spark.sqlContext, "d", Some(List("p1")), List("name"), "n = 1")
    assertEquals((List("name"), 2L, 5L), (df.columns.toList, df.count, context.getDataFrame(spark, "d").count))
    assertEquals("name STRING", context.getDataFrame(spark, "OTHER.d").schema.toDDL)
    // The SparkContext overload is expected to reject this call.
    assertThrows(classOf[IllegalArgumentException], () => context.getDataFrame(spark.sparkContext, "d"))
  }

  @Test def streamsThroughAnEndpointIntoADataset(): Unit = {
    val context = runFreeCode("")
    val input = MemoryStream[(String, Int)](1, spark.sqlContext, None)
    input.addData(("a", 1), ("b", 2))
    val toEndpoint = context.saveStreamingQueryToStreamingEndpoint("e", input.toDF())
    // The text sink needs a single string column, hence the select of _1.
    val raw = context.saveStreamingQueryToStreamingEndpoint("raw", input.toDF().select("_1"), useRaw = true)
    // Both endpoint writes are drained first, so the endpoint e has data before a stream reads
    // from it.
    Seq(toEndpoint, raw).foreach(_.processAllAvailable())
    val toDataset = context.saveStreamingQueryToDataset("d", context.getStream("e"))
    toDataset.processAllAvailable()
    Seq(toEndpoint, raw, toDataset).foreach(_.stop())
    // Waiting for termination after stop ensures the dataset's files are complete before they are
    // read.
    streamCompat.awaitTermination(toDataset)
    assertEquals(List(("a", 1), ("b", 2)), context.getDataFrame(spark, "d").as[(String, Int)].collect.toList.sorted)
    assertEquals(List("a", "b"), spark.read.textFile(folder.getRoot + "/data/P/streaming_endpoints/raw/data").collect.toList.sorted)
    // The row with _2 = 2 raises an error, which fails the query; awaiting it rethrows as
    // StreamingQueryException.
    val failing = context.saveStreamingQueryToDataset("f", input.toDF().selectExpr("if(_2 < 2, _1, raise_error('boom'))"))
    assertThrows(classOf[StreamingQueryException], () => streamCompat.awaitTermination(failing))
  }

  @Test def browsesAndClearsManagedFolders(): Unit = {
    val context = runFreeCode("")
    // The second upload to /p1/a.txt overwrites "old", so the file holds "hello", 5 bytes.
    for ((path, text) <- Seq("/p1/a.txt" -> "old", "/p1/a.txt" -> "hello", "/p1/sub/b" -> "b", "/p2/c" -> "c"))
      context.uploadManagedFolderPathData("f", path = path, data = new ByteArrayInputStream(text.getBytes))
    val root = new File(folder.getRoot, "data/P/managed_folders/f")
    assertEquals(ManagedFolderInfo("P", "f", "f", true, "Filesystem", root.getPath, Map.empty), context.getManagedFolderInfo("f"))
    assertEquals(new File(folder.getRoot, "data/OTHER/managed_folders/f"), context.getManagedFolderRoot("f", "OTHER"))
    assertEquals(List("p1", "p2"), context.listManagedFolderPartitions("f").toList)
    // Listing p1 is recursive, so it includes /p1/sub/b.
    assertEquals(List("/p1/a.txt", "/p1/sub/b"), context.listManagedFolderPartitionPaths("f", partition = "p1").toList)
    val p1 = context.getManagedFolderPathDetails("f", path = "/p1")
    assertEquals(("p1", List("p1"), true, true), (p1.name, p1.pathElts, p1.exists, p1.directory))
    // A directory reports size 0 and lists its own children.
    assertEquals(List(("/p1/a.txt", 5L, Nil), ("/p1/sub", 0L, List("/p1/sub/b"))), p1.children.map(c => (c.fullPath, c.size, c.children.map(_.fullPath))))
    assertFalse(context.getManagedFolderPathDetails("f", path = "/none").exists)
    assertEquals("hello", IOUtils.toString(context.getManagedFolderDownloadStream("f", path = "/p1/a.txt"), "UTF-8"))
    context.clearManagedFolderPath("f", path = "/p1/sub")
    context.clearManagedFolderPartition("f", partition = "p2")
    // A null partition lists the whole root after the deletions.
    assertEquals(List("/p1/a.txt"), context.listManagedFolderPartitionPaths("f", partition = null).toList)
    context.clearManagedFolder("f")
    // clearManagedFolder leaves the root directory in place but empty.
    assertEquals(List(), root.list.toList)
  }
}
