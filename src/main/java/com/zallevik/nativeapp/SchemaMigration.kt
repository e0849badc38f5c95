package com.zallevik.nativeapp

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

// Adds the avatar column to an existing characters table that lacks it.
fun ensureCharacterAvatarColumn(driver: SqlDriver) {
    val columns = mutableListOf<String>()
    driver.executeQuery(
        identifier = null,
        sql = "PRAGMA table_info(characters)",
        mapper = { cursor ->
            while (cursor.next().value) {
                // Index 1 of a table_info row is the column name.
                cursor.getString(1)?.let { columns += it }
            }
            QueryResult.Value(Unit)
        },
        parameters = 0,
    )

    // No table_info rows means the table doesn't exist, so there is nothing to alter.
    if (columns.isNotEmpty() && "avatar" !in columns) {
        driver.execute(null, "ALTER TABLE characters ADD COLUMN avatar TEXT NOT NULL DEFAULT ''", 0)
    }
}
