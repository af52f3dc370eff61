package ru.teldeza.dosshell
