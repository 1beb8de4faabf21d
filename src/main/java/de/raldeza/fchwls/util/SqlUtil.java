/*
 * Builds SQLite statement text by string concatenation: table creation from column name and type
 * lists, primary and foreign key clauses, DROP TABLE IF EXISTS and ALTER TABLE ADD COLUMN. Every
 * keyword and type constant carries a space on each side, so fragments can be joined without
 * adding separators, and SQLite ignores the extra spaces. Table, column and type names are
 * inserted verbatim, so they must already be valid SQL.
 */
package de.raldeza.fchwls.util;

public class SqlUtil {

//    Types

    public static final String TYPE_FLOAT = " REAL ";
    public static final String TYPE_STRING = " TEXT ";
    public static final String TYPE_INTEGER = " INTEGER ";
    public static final String TYPE_TS = " TIMESTAMP ";
    /**
     * Colors are stored as integers, with the same column type as TYPE_INTEGER.
     */
    public static final String TYPE_COLOR = " INTEGER ";

//    KeyWords

    private static final String CREATE_TABLE = " CREATE TABLE ";
    private static final String IF_EXISTS = " IF EXISTS ";
    private static final String DROP_TABLE = " DROP TABLE ";
    private static final String ALTER_TABLE = " ALTER TABLE ";
    private static final String ADD_COLUMN = " ADD COLUMN ";

    private static final String OPEN_PARENTHESIS = " ( ";
    private static final String CLOSE_PARENTHESIS = " ) ";
    private static final String PARENTHESIS = " ( %s ) ";
    private static final String COMMA = " , ";
    private static final String SEMI_COLON = " ; ";


    public static final String MOD_PK = " PRIMARY KEY ";
    public static final String MOD_FK = " FOREIGN KEY ";
    /**
     * The placeholders are the column list, the foreign table and the foreign column. Only the
     * last one gets parentheses here, so the first must bring its own, as in
     * foreignKey("(brand_id)", "brand", "_id").
     */
    public static final String MOD_FK_ARGS = " FOREIGN KEY %s REFERENCES %s " + SqlUtil.OPEN_PARENTHESIS + "%s" + SqlUtil.CLOSE_PARENTHESIS;

    public static final String MOD_UNIQUE = " UNIQUE ";
    public static final String MOD_AUTO_INCREMENT = " AUTOINCREMENT ";
    public static final String MOD_NOT_NULL = " NOT NULL ";
    public static final String MOD_REF = " REFERENCES ";
    public static final String MOD_REF_ARGS = " REFERENCES %s "  + SqlUtil.OPEN_PARENTHESIS + "%s" + SqlUtil.CLOSE_PARENTHESIS ;
    public static final String MOD_DEFAULT = " DEFAULT ";


    public static final String IS = " = ";
    /**
     * ARG is declared below, but it is a compile-time constant referenced by class name, so this
     * line is legal and evaluates to " =  ? ", a comparison against a bound argument.
     */
    public static final String IS_ARGS = " = " + SqlUtil.ARG ;
    public static final String ARG = " ? ";
    public static final String AND = " AND ";
    public static final String CURRENT_TIMESTAMP = " CURRENT_TIMESTAMP ";

    public static final String SORT_DESCENDING = " DESC ";
    public static final String SORT_ASCENDING = " ASC ";


    /**
     * Takes alternating names and types, e.g. ("_id", TYPE_INTEGER + MOD_PK, "name", TYPE_STRING),
     * splits them into two arrays at index i/2, and delegates to the array overload. An odd count
     * throws, because the last name would have no type.
     */
    public static String makeCreateStatement(String tableName, String... colDefs) {
        if (colDefs.length % 2 != 0) throw new IllegalArgumentException("the length of cols must be even");
        String[] colsArray = new String[colDefs.length / 2];
        String[] colTypes = new String[colDefs.length / 2];
        for (int i = 0; i < colDefs.length; i+=2) {
            String col = colDefs[i];
            String colType = colDefs[i+1];
            colsArray[i/2] = col;
            colTypes[i/2] = colType;
        }

        return SqlUtil.makeCreateStatement(tableName, colsArray, colTypes);
    }

    /**
     * Writes each column as its name, one space and its type, with COMMA only between columns and
     * none after the last. For cols ["_id", "name"], the body reads "_id  INTEGER ... , name
     * TEXT", wrapped in parentheses and closed with a semicolon. Arrays of different lengths throw
     * before anything is built.
     */
    public static String makeCreateStatement(String tableName, String[] cols, String[] colTypes) {

        if (cols.length != colTypes.length) {
            throw new IllegalArgumentException("argument cols mus preCols must have the same length!");
        }

        StringBuilder statement = new StringBuilder();
        statement.append(SqlUtil.CREATE_TABLE).append(tableName).append(SqlUtil.OPEN_PARENTHESIS);


        for (int i = 0; i < cols.length; i++) {
            String col = cols[i];
            String colType = colTypes[i];

            statement.append(col).append(" ").append(colType);
            if (i < cols.length - 1) {
                statement.append(SqlUtil.COMMA);
            }

        }

        statement.append(SqlUtil.CLOSE_PARENTHESIS).append(SqlUtil.SEMI_COLON);
        return statement.toString();
    }

    /**
     * Example: primaryKey("a", "b") gives " PRIMARY KEY  ( a , b ) "; passing no columns gives
     * empty parentheses.
     */
    public static String primaryKey(String... columns) {
        StringBuilder builder = new StringBuilder(SqlUtil.MOD_PK).append(SqlUtil.OPEN_PARENTHESIS);
        for (int i = 0 ; i < columns.length ; i++) {
            String column = columns[i];
            builder.append(column);
            if (i < columns.length -1) {
                builder.append(SqlUtil.COMMA);
            }
        }

        builder.append(SqlUtil.CLOSE_PARENTHESIS);
        return builder.toString();
    }

    public static String foreignKey(String column, String foreignTable, String foreignColumn) {
        return String.format(SqlUtil.MOD_FK_ARGS, column, foreignTable, foreignColumn);
    }

    /**
     * IF EXISTS makes SQLite skip a missing table without raising an error.
     */
    public static String makeDropStatement(String tableName) {
        StringBuilder statement = new StringBuilder();
        statement.append(SqlUtil.DROP_TABLE)
                .append(SqlUtil.IF_EXISTS)
                .append(tableName)
                .append(SqlUtil.SEMI_COLON);
        return statement.toString();
    }

    /**
     * newColType is appended right after the name with no separator, so it relies on the leading
     * space of type constants such as TYPE_STRING; a bare "TEXT" would merge into the column name.
     */
    public static String makeAlterStatement(String tableName, String newColName, String newColType) {
        StringBuilder statement = new StringBuilder();

        statement.append(SqlUtil.ALTER_TABLE)
                .append(tableName)
                .append(SqlUtil.ADD_COLUMN)
                .append(newColName)
                .append(newColType)
                .append(SqlUtil.SEMI_COLON);

        return statement.toString();
    }

}
