@NullMarked
package io.moderne.kafka;

import org.jspecify.annotations.NullMarked;
