/*
 * Reads a JSON recipe config, turns it into a LocalDaltetraSparkContext, registers that context
 * process-wide, and then runs the named recipe class. Refs without a dot get the config's
 * projectKey as a prefix. The context must be registered before the recipe runs, because recipes
 * fetch it through DaltetraSparkContext rather than receiving it directly. A MultiTransformer gets
 * every dataset input as a DataFrame, and each dataset output is then saved from the map it
 * returns. Any other class has its main invoked reflectively with the arguments that follow the
 * config path.
 */
package com.daltetra.dss.spark

import java.io.File
import org.apache.spark.sql.SparkSession
import org.json4s._
import org.json4s.jackson.JsonMethods.parse

/**
 * Runs a recipe from its config: `DaltetraRecipeRunner <recipe config.json> [args for the recipe...]`.
 * The recipe is a MultiTransformer class, or an object with a main that gets the remaining arguments.
 */
object DaltetraRecipeRunner {
  implicit val formats: Formats = DefaultFormats

  def main(args: Array[String]): Unit = {
    val configFile = new File(args(0)).getAbsoluteFile
    val config = parse(configFile)
    // Relative paths resolve against the config file's folder.
    def file(key: String) = (config \ key).extractOpt[String].map(configFile.toPath.resolveSibling(_).toFile).orNull
    // A missing key or a non-object value gives an empty map, so recipes can look up params
    // without a null check.
    def map(key: String) = config \ key match {
      case o: JObject => o.values
      case _ => Map.empty[String, Any]
    }
    val projectKey = (config \ "projectKey").extract[String]
    // With projectKey P, "b" becomes "P.b" while "OTHER.a" is kept as written.
    def fullName(ref: String) = if (ref.contains('.')) ref else s"$projectKey.$ref"
    val inputs = (config \ "inputs").children.map { i =>
      val ref = (i \ "ref").extract[String]
      // The type defaults to DATASET. Missing partitions become null here and are wrapped back
      // into an Option when the dataset is read.
      FlowInput(fullName(ref), ref, FlowComputableType.withName((i \ "type").extractOrElse("DATASET")),
        (i \ "partitions").toOption.map(_.extract[List[String]]).orNull, ref, (i \ "role").extract[String])
    }
    val outputs = (config \ "outputs").children.map { o =>
      val ref = (o \ "ref").extract[String]
      // An output has one target partition, and appendMode defaults to false, which means
      // overwrite.
      FlowOutput(fullName(ref), ref, FlowComputableType.withName((o \ "type").extractOrElse("DATASET")),
        (o \ "partition").extractOpt[String].orNull, ref, (o \ "role").extract[String], WriteMode.forAppend((o \ "appendMode").extractOrElse(false)))
    }
    val context = new LocalDaltetraSparkContext(file("dataDir"), projectKey, inputs.groupBy(_.role), outputs.groupBy(_.role),
      map("recipeParams"), map("pluginParams"), file("pluginResourceFolder"), map("flowVariables"), map("customVariables"))
    DaltetraSparkContext.setContext(context)

    val recipe = Class.forName((config \ "recipe").extract[String])
    if (classOf[MultiTransformer].isAssignableFrom(recipe)) {
      val spark = SparkSession.builder.config(DaltetraSparkContext.buildSparkConf()).getOrCreate()
      // Inputs are keyed by the ref as written, not the full name, so transform looks up "people",
      // not "P.people".
      val inputDatasets = for (i <- inputs if i.kind == FlowComputableType.Dataset)
        yield i.smartName -> context.getDataFrame(spark, i.smartName, Option(i.partitions))
      val result = recipe.getDeclaredConstructor().newInstance().asInstanceOf[MultiTransformer]
        .transform(inputDatasets.toMap, spark.sparkContext, spark.sqlContext, context)
      for (o <- outputs if o.kind == FlowComputableType.Dataset)
        // The map returned by transform must have an entry for every dataset output's ref;
        // Map.apply fails otherwise.
        context.save(o.smartName, result(o.smartName), Option(o.partition), Some(o.writeMode))
    } else {
      // The null receiver relies on main being reachable statically; the first argument, the
      // config path, is dropped.
      recipe.getMethod("main", classOf[Array[String]]).invoke(null, args.drop(1))
    }
  }
}
