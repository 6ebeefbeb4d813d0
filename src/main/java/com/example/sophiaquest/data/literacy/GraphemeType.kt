/*
 * The grapheme kinds that a GraphemeEntity type string can name.
 */
package com.example.sophiaquest.data.literacy

enum class GraphemeType {
    REGULAR,
    HEART,
    SILENT
}
