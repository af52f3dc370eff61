package ru.teldeza.dosshell

/** Шрифт терминала из assets; asset == null — системный моноширинный. */
class TerminalFont(val id: String, val name: String, val asset: String?)
