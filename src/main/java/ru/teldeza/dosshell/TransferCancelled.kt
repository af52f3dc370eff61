package ru.teldeza.dosshell

import java.io.IOException

/** Перенос отменён — не путать со сбоем. */
internal class TransferCancelled : IOException()
