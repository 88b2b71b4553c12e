@NullMarked
package io.moderne.kafka.streams;

import org.jspecify.annotations.NullMarked;
