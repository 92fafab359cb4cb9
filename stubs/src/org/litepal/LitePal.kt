// Stands for LitePal (org.litepal, not served): a small object store on Android's SQLite.
// assets/litepal.xml gives the database name, its version and the stored classes
// (<mapping class="..."/>). Each class is a table named after its simple name, with an auto
// "id" column and one column per field (static and transient fields aside); tables and new
// columns are made when the database opens. Conditions are SQL with ? placeholders, followed
// by their arguments, which are passed as SQL parameters.
package org.litepal

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Handler
import android.os.Looper
import android.util.Xml
import org.litepal.crud.LitePalSupport
import org.xmlpull.v1.XmlPullParser
import java.lang.reflect.Field
import java.lang.reflect.Modifier

object LitePal {

    private var context: Context? = null
    private var helper: SQLiteOpenHelper? = null
    private val columnCache = HashMap<Class<*>, List<Field>>()

    /** Called by LitePalApplication: a new application context gets its own database. */
    @Synchronized
    internal fun attach(context: Context) {
        helper?.close()
        helper = null
        this.context = context
    }

    fun where(vararg conditions: String): FluentQuery = FluentQuery(conditions)

    fun <T> findAll(modelClass: Class<T>): MutableList<T> = query(modelClass, emptyArray(), null)

    fun saveAll(collection: Collection<LitePalSupport>): Boolean {
        val db = database()
        db.beginTransaction()
        try {
            for (model in collection) if (!save(model)) return false
            db.setTransactionSuccessful()
            return true
        } finally {
            db.endTransaction()
        }
    }

    fun deleteAll(modelClass: Class<*>, vararg conditions: String): Int =
        execute("delete from ${quote(modelClass.simpleName)}" + whereClause(conditions), conditionArgs(conditions)).toInt()

    /** Deletes after the caller returns (on the main thread's queue). */
    fun deleteAllAsync(modelClass: Class<*>, vararg conditions: String) {
        // Runs the delete later on the main thread and returns nothing, unlike LitePal, whose
        // async methods do the work on a background thread and return an executor through which a
        // listener gets the result.
        Handler(Looper.getMainLooper()).post { deleteAll(modelClass, *conditions) }
    }

    fun updateAll(modelClass: Class<*>, values: ContentValues, vararg conditions: String): Int {
        val keys = values.keySet().toList()
        val sql = "update ${quote(modelClass.simpleName)} set " + keys.joinToString { "${quote(it)} = ?" } + whereClause(conditions)
        return execute(sql, keys.map { values.get(it) } + conditionArgs(conditions)).toInt()
    }

    /** Inserts the model, or updates its row when it has one (re-inserting it if the row was deleted). */
    internal fun save(model: LitePalSupport): Boolean {
        // An SQL error thrown while saving reaches the caller of save(), unlike LitePal, whose
        // save() catches it and returns false.
        val fields = columns(model.javaClass)
        val table = quote(model.javaClass.simpleName)
        val values = fields.map { it.get(model) }
        if (model.baseObjId > 0) {
            val set = fields.joinToString { "${quote(it.name)} = ?" }
            if (execute("update $table set $set where id = ?", values + model.baseObjId) > 0) return true
        }
        val names = fields.joinToString { quote(it.name) }
        val id = execute("insert into $table ($names) values (${fields.joinToString { "?" }})", values, insert = true)
        if (id == -1L) return false
        setId(model, id)
        return true
    }

    internal fun <T> query(modelClass: Class<T>, conditions: Array<out String>, limit: Int?): MutableList<T> {
        val sql = "select * from ${quote(modelClass.simpleName)}" + whereClause(conditions) +
            (if (limit != null) " limit $limit" else "")
        val args = conditionArgs(conditions).toTypedArray()
        val result = ArrayList<T>()
        database().rawQuery(sql, args).use { cursor ->
            val index = cursor.columnNames.withIndex().associate { it.value.lowercase() to it.index }
            while (cursor.moveToNext()) {
                val constructor = modelClass.getDeclaredConstructor().apply { isAccessible = true }
                val model = constructor.newInstance()
                for (field in columns(modelClass)) {
                    val i = index[field.name.lowercase()] ?: continue
                    if (!cursor.isNull(i)) field.set(model, read(cursor, i, field.type))
                }
                if (model is LitePalSupport) setId(model, cursor.getLong(index.getValue("id")))
                result.add(model)
            }
        }
        return result
    }

    private fun setId(model: LitePalSupport, id: Long) {
        model.baseObjId = id
        // an entity's own integer "id" field mirrors the id column
        val own = fields(model.javaClass).firstOrNull { it.name.equals("id", true) } ?: return
        when (own.type) {
            Long::class.javaPrimitiveType, Long::class.javaObjectType -> own.set(model, id)
            Int::class.javaPrimitiveType, Int::class.javaObjectType -> own.set(model, id.toInt())
        }
    }

    private fun whereClause(conditions: Array<out String>) =
        if (conditions.isEmpty()) "" else " where " + conditions[0]

    private fun conditionArgs(conditions: Array<out String>): List<String> = conditions.drop(1)

    private fun quote(name: String) = "\"$name\""

    /** Runs one statement with its arguments bound; returns the new row id or the changed row count. */
    private fun execute(sql: String, args: List<Any?>, insert: Boolean = false): Long =
        database().compileStatement(sql).use { statement ->
            args.forEachIndexed { i, value ->
                when (value) {
                    null -> statement.bindNull(i + 1)
                    is Boolean -> statement.bindLong(i + 1, if (value) 1 else 0)
                    is Float, is Double -> statement.bindDouble(i + 1, (value as Number).toDouble())
                    is Number -> statement.bindLong(i + 1, value.toLong())
                    else -> statement.bindString(i + 1, value.toString())
                }
            }
            if (insert) statement.executeInsert() else statement.executeUpdateDelete().toLong()
        }

    private fun read(cursor: Cursor, i: Int, type: Class<*>): Any = when (type) {
        String::class.java -> cursor.getString(i)
        Char::class.javaPrimitiveType, Char::class.javaObjectType -> cursor.getString(i)[0]
        Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> cursor.getInt(i) != 0
        Int::class.javaPrimitiveType, Int::class.javaObjectType -> cursor.getInt(i)
        Long::class.javaPrimitiveType, Long::class.javaObjectType -> cursor.getLong(i)
        Short::class.javaPrimitiveType, Short::class.javaObjectType -> cursor.getShort(i)
        Byte::class.javaPrimitiveType, Byte::class.javaObjectType -> cursor.getInt(i).toByte()
        Float::class.javaPrimitiveType, Float::class.javaObjectType -> cursor.getFloat(i)
        else -> cursor.getDouble(i)
    }

    private fun sqlType(type: Class<*>) = when (type) {
        String::class.java, Char::class.javaPrimitiveType, Char::class.javaObjectType -> "text"
        Float::class.javaPrimitiveType, Float::class.javaObjectType,
        Double::class.javaPrimitiveType, Double::class.javaObjectType -> "real"
        else -> "integer"
    }

    /**
     * Only fields of these plain types become columns. LitePal also stores Date and byte[] fields,
     * and keeps associations with other stored classes and collections of plain types in further
     * tables. All of those fields are skipped here.
     */
    private val storable: Set<Class<*>?> = setOf(
        String::class.java, Char::class.javaPrimitiveType, Char::class.javaObjectType,
        Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType, Int::class.javaPrimitiveType,
        Int::class.javaObjectType, Long::class.javaPrimitiveType, Long::class.javaObjectType,
        Short::class.javaPrimitiveType, Short::class.javaObjectType, Byte::class.javaPrimitiveType,
        Byte::class.javaObjectType, Float::class.javaPrimitiveType, Float::class.javaObjectType,
        Double::class.javaPrimitiveType, Double::class.javaObjectType
    )

    /** The stored fields of a class and its superclasses up to LitePalSupport. */
    private fun fields(modelClass: Class<*>): List<Field> {
        val list = ArrayList<Field>()
        var c: Class<*>? = modelClass
        while (c != null && c != LitePalSupport::class.java && c != Any::class.java) {
            for (f in c.declaredFields) {
                if (Modifier.isStatic(f.modifiers) || Modifier.isTransient(f.modifiers) || f.isSynthetic ||
                    f.name.contains('$') || f.type !in storable) continue
                f.isAccessible = true
                list.add(f)
            }
            c = c.superclass
        }
        return list
    }

    /** The fields that are columns: all stored fields but the entity's own "id". */
    @Synchronized
    private fun columns(modelClass: Class<*>): List<Field> =
        columnCache.getOrPut(modelClass) { fields(modelClass).filterNot { it.name.equals("id", true) } }

    @Synchronized
    private fun database(): SQLiteDatabase = (helper ?: openHelper().also { helper = it }).writableDatabase

    private fun openHelper(): SQLiteOpenHelper {
        val app = context ?: error("LitePalApplication has not been created")
        var name = ""
        var version = 1
        val classes = ArrayList<Class<*>>()
        app.assets.open("litepal.xml").use { input ->
            val parser = Xml.newPullParser()
            parser.setInput(input, "UTF-8")
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                val value = parser.getAttributeValue(null, if (parser.name == "mapping") "class" else "value")
                when (parser.name) {
                    "dbname" -> name = value
                    "version" -> version = value.toInt()
                    "mapping" -> classes.add(Class.forName(value))
                }
            }
        }
        if (!name.endsWith(".db")) name += ".db"
        // The version only names the database version. Tables and new columns are added on every
        // open, and nothing is ever dropped. LitePal, unlike this stub, changes the schema only
        // when the version in litepal.xml rises, and then also drops the columns of removed
        // fields.
        return object : SQLiteOpenHelper(app, name, null, version) {
            override fun onCreate(db: SQLiteDatabase) {}
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
            override fun onOpen(db: SQLiteDatabase) {
                for (modelClass in classes) createOrAddColumns(db, modelClass)
            }
        }
    }

    /** Makes the class's table, or adds the columns of fields that are new since it was made. */
    private fun createOrAddColumns(db: SQLiteDatabase, modelClass: Class<*>) {
        val table = quote(modelClass.simpleName)
        db.execSQL("create table if not exists $table (id integer primary key autoincrement)")
        val present = HashSet<String>()
        db.rawQuery("pragma table_info($table)", null).use { c -> while (c.moveToNext()) present.add(c.getString(1).lowercase()) }
        for (f in columns(modelClass)) {
            if (f.name.lowercase() !in present) db.execSQL("alter table $table add column ${quote(f.name)} ${sqlType(f.type)}")
        }
    }
}

/** The query that LitePal.where(...) starts. */
class FluentQuery internal constructor(private val conditions: Array<out String>) {

    fun <T> find(modelClass: Class<T>): MutableList<T> = LitePal.query(modelClass, conditions, null)

    /**
     * Only the where conditions are kept. LitePal's FluentQuery also offers select, order, limit
     * and offset before find.
     */
    fun <T> findFirst(modelClass: Class<T>): T? = LitePal.query(modelClass, conditions, 1).firstOrNull()
}
