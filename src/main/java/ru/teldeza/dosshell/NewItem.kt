/*
 * Lists exactly two kinds of item, File and Folder, as a closed enum.
 */
package ru.teldeza.dosshell

enum class NewItem { File, Folder }
