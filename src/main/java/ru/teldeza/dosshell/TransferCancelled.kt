package ru.teldeza.dosshell

import java.io.IOException

/** Перенос отменён — не путать со сбоем. */
private class TransferCancelled : IOException()
