package example

import org.apache.spark.SparkContext
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.SQLContext
import com.daltetra.dss.spark.DaltetraCustomRecipeSparkContext
import com.daltetra.dss.spark.DaltetraSparkContext
import com.daltetra.dss.spark.MultiTransformer

/** The README's example recipe: its "adults" output holds the people of its "people" input aged minAge or more. */
class AdultsRecipe extends MultiTransformer {
  def transform(inputDatasets: Map[String, DataFrame], sparkContext: SparkContext, sqlContext: SQLContext, dkuContext: DaltetraSparkContext): Map[String, DataFrame] = {
    val minAge = dkuContext.asInstanceOf[DaltetraCustomRecipeSparkContext].recipeParams("minAge")
    Map("adults" -> inputDatasets("people").filter(s"age >= $minAge"))
  }
}

/** A free-code recipe for the tests: keeps the context that its main gets, and its arguments. */
object FreeCodeRecipe {
  var context: DaltetraSparkContext = null
  var args: Array[String] = null

  def main(args: Array[String]): Unit = {
    context = DaltetraSparkContext.getContext(SparkContext.getOrCreate(DaltetraSparkContext.buildSparkConf()))
    this.args = args
  }
}
